package com.ibm.fluidquery.jdbcx.eloquabase;

import com.ibm.fluidquery.jdbc.eloquabase.DriverConnection;
import com.ibm.fluidquery.jdbc.eloquabase.DriverRegistry;
import com.ibm.fluidquery.jdbc.eloquabase.ExceptionFactory;

import java.sql.Connection;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * A pooled connection over one physical DriverConnection: getConnection hands out a new logical
 * connection (a WrappedConnection) and closes the one before, and the transaction calls go to the
 * physical connection. Connection event listeners hear when a logical connection is closed; the
 * subclass ends transactions and tells its statement event listeners.
 */
public abstract class BaseXAConnection implements PooledConnection {

  protected ExceptionFactory errors;
  protected WrappedConnection connection;
  protected DriverConnection physical;
  private final List<ConnectionEventListener> listeners = new ArrayList<>();

  public void initialize(DriverConnection nc) {
    this.physical = nc;
    this.errors = nc.getExceptionFactory();
    this.connection = newConnection();
  }

  public boolean isClosed() {
    return physical == null || physical.isClosed();
  }

  @Override
  public synchronized Connection getConnection() throws SQLException {
    if (isClosed()) {
      throw errors.createException(6009);
    }
    connection.release(false);
    connection = newConnection();
    return connection;
  }

  private WrappedConnection newConnection() {
    ParameterSource ps = DriverRegistry.classCreator.createParameterSource(physical);
    ps.owner = this;
    return DriverRegistry.classCreator.createParameterHandle(ps, errors);
  }

  /** The user closed the logical connection: the listeners may take this connection back. */
  void connectionClosed() {
    for (ConnectionEventListener l : new ArrayList<>(listeners)) {
      l.connectionClosed(new ConnectionEvent(this));
    }
  }

  @Override
  public void addConnectionEventListener(ConnectionEventListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeConnectionEventListener(ConnectionEventListener listener) {
    listeners.remove(listener);
  }

  public boolean isAutoCommit() throws SQLException {
    return physical.getAutoCommit();
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException {
    physical.setAutoCommit(autoCommit);
  }

  public void commit() throws SQLException {
    physical.commit();
  }

  public void rollback() throws SQLException {
    physical.rollback();
  }

  public Savepoint setSavepoint() throws SQLException {
    return physical.setSavepoint();
  }

  public Savepoint setSavepoint(String name) throws SQLException {
    return physical.setSavepoint(name);
  }

  public void rollback(Savepoint savepoint) throws SQLException {
    physical.rollback(savepoint);
  }

  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    physical.releaseSavepoint(savepoint);
  }

  /** The work of the given statements is done; errors go to the statement event listeners. */
  public abstract void finishTransaction(List statements, List sqlStates);

  abstract void notifyListeners(List statements, List sqlStates) throws SQLException;

  abstract void handleFailure(SQLException e, List statements);

  void afterCompletion() throws SQLException {
  }

  public abstract NClob createNClob() throws SQLException;

  public abstract SQLXML createSQLXML() throws SQLException;
}
