package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.jdbc.extensions.ExtStatement;

import java.sql.Statement;

/** A statement of the driver, as the jdbcx wrappers see it: it knows its connection. */
public interface InnerStatement extends Statement, ExtStatement {

  DriverConnection getConnectionHandle();

  @Override
  boolean isWrapperFor(Class<?> iface);
}
