/*
 * Registers the Eloqua driver with BaseDriver when the class loads, pairing it with the adapter
 * driver and the session template and settings singletons; main passes a new instance to runMain.
 */
package com.ibm.fluidquery.jdbc.eloqua;

import com.ibm.fluidquery.eloquaphoenix.api.BaseDriver;
import com.ibm.fluidquery.jdbc.eloqua.adapter.EloquaSessionTemplate;
import com.ibm.fluidquery.jdbc.eloqua.adapter.EloquaSettings;

public class EloquaDriver
  extends BaseDriver
{
  static
  {
    
    registerDriver("Eloqua", new EloquaDriver(), new com.ibm.fluidquery.jdbc.eloqua.adapter.EloquaDriver(), EloquaSessionTemplate.INSTANCE, EloquaSettings.INSTANCE, null, null);
  }
  
  public static void main(String[] args)
  {
    runMain(new EloquaDriver());
  }
}
