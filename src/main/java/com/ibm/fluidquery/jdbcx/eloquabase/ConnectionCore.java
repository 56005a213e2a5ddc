package com.ibm.fluidquery.jdbcx.eloquabase;

import com.ibm.fluidquery.jdbc.eloquabase.DriverConnection;
import com.ibm.fluidquery.jdbc.eloquabase.ExceptionFactory;

import java.sql.SQLException;

/**
 * The physical side of an XA connection: its DriverConnection, the login timeout, and the owner
 * the transaction manager works through.
 */
public class ConnectionCore {

  public ExceptionFactory errors;
  public XAConnectionWrapper owner;
  protected final DriverConnection connection;
  private int loginTimeout;

  public ConnectionCore(DriverConnection connection) {
    this.connection = connection;
  }

  public void setLoginTimeout(int seconds) {
    this.loginTimeout = seconds;
  }

  public void closeCore() throws SQLException {
    connection.close();
  }

  /** A distributed transaction committed: the service keeps every change as it is made. */
  public void notifyCommit() {
  }
}
