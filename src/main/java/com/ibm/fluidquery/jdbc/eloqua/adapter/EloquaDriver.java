package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.ibm.fluidquery.eloquaphoenix.api.AbstractSessionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.MetadataProviderBase;
import com.ibm.fluidquery.eloquaphoenix.api.core.StringUtils;
import com.ibm.fluidquery.eloquaphoenix.api.io.ExecutionContext;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.DriverRegistry;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.eloquaphoenix.api.type.TypeDescriptor;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrTypeDescriptor;

import java.util.Properties;

/**
 * The Eloqua subclass of the driver base. It creates the Eloqua tables,
 * sessions and adapter factory.
 */
public class EloquaDriver extends DriverBase {

   /**
    * The singleton representing the "type" of the columns produced
    * by the driver.
    */
   public static final TypeDescriptor<?> ELOQUA_TYPE
         = new ZephyrTypeDescriptor(DriverRegistry.findDriver("Eloqua"));
   
   /**
    * Constructs the driver under the name "Eloqua".
    */
   public EloquaDriver() {
      // The same name is passed to DriverRegistry.findDriver for ELOQUA_TYPE.
      super("Eloqua");
   }

   @Override
   public MetadataProviderBase createMetadataProvider(DriverRegistry registry, ConnectionOptions properties) throws AuthException {
      // Tables are exposed through an EloquaMetadataProvider bound to this driver.
      return new EloquaMetadataProvider(registry, this, properties);
   }
   
   @Override
   public String getVersion() {
      return "0.2";
   }
   
   /**
    * Provides the TypeDescriptor that will be used for the columns of the driver.
    * 
    * @return static singleton representing an Eloqua column type
    */
   @Override
   public TypeDescriptor<?> getType() {
      return ELOQUA_TYPE;
   }

   @Override
   public AbstractSessionFactory createSessionFactory() {
      return new EloquaAdapterFactory(this);
   }

   @Override
   public Session createSession(ExecutionContext context, ConnectionOptions connectionProperties, ConnectionOptions tableProperties, DriverRegistry registry) throws AuthException {
      // Each statement gets its own EloquaTable, built from the connection and table properties.
      return new EloquaTable(this, context, connectionProperties, tableProperties, registry);
   }

   @Override
   public void configure(Properties connectionProperties) {
      // Ignore case unless case sensitivity is enabled.
      connectionProperties.setProperty("sql.ignore_case", String.valueOf(!StringUtils.isTrue(getParameters().get("*casesensitive"))));
   }
   
   
}
