package com.ibm.fluidquery.jdbcspyeloqua;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * An XAConnection that logs each call to the spy logger of its data source; the connections it
 * hands out log their JDBC calls, and its XAResource is a SpyXAResource.
 */
public class SpyXAConnection implements XAConnection {

  private static final AtomicInteger ids = new AtomicInteger();
  private final int id = ids.incrementAndGet();
  private XAConnection delegate;
  private SpyLoggerForDataSource logger;

  public void init(XAConnection xaConnection, SpyLoggerForDataSource logger) {
    this.delegate = xaConnection;
    this.logger = logger;
  }

  private void call(String what) {
    logger.println("\n" + this + "." + what);
  }

  private <T> T ok(T result) {
    logger.println("OK" + (result == null ? "" : " (" + result + ")"));
    return result;
  }

  private SQLException failed(SQLException e) {
    return logger.logSqlException(e);
  }

  @Override
  public XAResource getXAResource() throws SQLException {
    call("getXAResource()");
    try {
      return ok(new SpyXAResource(delegate.getXAResource(), logger));
    } catch (SQLException e) {
      throw failed(e);
    }
  }

  @Override
  public Connection getConnection() throws SQLException {
    call("getConnection()");
    try {
      return ok(SpyClassUtility.wrap(delegate.getConnection(), logger));
    } catch (SQLException e) {
      throw failed(e);
    }
  }

  @Override
  public void close() throws SQLException {
    call("close()");
    try {
      delegate.close();
    } catch (SQLException e) {
      throw failed(e);
    }
    ok(null);
  }

  @Override
  public void addConnectionEventListener(ConnectionEventListener listener) {
    call("addConnectionEventListener(" + listener + ")");
    delegate.addConnectionEventListener(listener);
  }

  @Override
  public void removeConnectionEventListener(ConnectionEventListener listener) {
    call("removeConnectionEventListener(" + listener + ")");
    delegate.removeConnectionEventListener(listener);
  }

  @Override
  public void addStatementEventListener(StatementEventListener listener) {
    call("addStatementEventListener(" + listener + ")");
    delegate.addStatementEventListener(listener);
  }

  @Override
  public void removeStatementEventListener(StatementEventListener listener) {
    call("removeStatementEventListener(" + listener + ")");
    delegate.removeStatementEventListener(listener);
  }

  @Override
  public String toString() {
    return "XAConnection[" + id + "]";
  }
}
