package com.ibm.fluidquery.jdbcx.eloquabase;

import com.ibm.fluidquery.jdbc.eloquabase.DriverConnection;

/** The parameters a WrappedConnection is built from: the physical connection and the pooled connection that hands it out. */
public class ParameterSource {

  public final DriverConnection connection;
  public BaseXAConnection owner;

  public ParameterSource(DriverConnection connection) {
    this.connection = connection;
  }
}
