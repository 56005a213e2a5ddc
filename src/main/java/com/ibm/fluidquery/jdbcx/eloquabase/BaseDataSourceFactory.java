package com.ibm.fluidquery.jdbcx.eloquabase;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * The JNDI object factory of the data sources: a Reference gives a new data source of the class it
 * names, with the standard properties it holds and then, through implLoadProperties, the
 * subclass's own.
 */
public class BaseDataSourceFactory implements ObjectFactory {

  @Override
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
    if (!(obj instanceof Reference)) {
      return null;
    }
    Reference ref = (Reference) obj;
    BaseDataSource ds = (BaseDataSource) Class.forName(ref.getClassName()).getDeclaredConstructor().newInstance();
    ds.loadReference(ref);
    implLoadProperties(ref, ds);
    return ds;
  }

  protected void implLoadProperties(Reference ref, BaseDataSource dataSource) {
  }
}
