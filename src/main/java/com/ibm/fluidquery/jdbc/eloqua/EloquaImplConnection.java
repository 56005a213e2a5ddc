/*
 * Supplies the service names this connection reports and turns a numeric data type code into a
 * type name through the adapter driver's ELOQUA_TYPE.forCode lookup.
 */
package com.ibm.fluidquery.jdbc.eloqua;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.ImplConnection;

public class EloquaImplConnection
  extends ImplConnection
{
  @Override
  public String getServiceName()
    throws AuthException
  {
    return "Eloqua";
  }
  
  @Override
  public String getServiceFullName()
    throws AuthException
  {
    return "Oracle Eloqua";
  }
  
  @Override
  public String getTypeName(int dataType)
  {
    return com.ibm.fluidquery.jdbc.eloqua.adapter.EloquaDriver.ELOQUA_TYPE.forCode(dataType).getName();
  }
}
