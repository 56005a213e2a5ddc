/*
 * Hands out a logical JDBC connection over one physical connection that a BaseXAConnection owns.
 * Ordinary calls pass through open() to the physical connection, and open() refuses them once the
 * handle is closed. Commit, rollback, savepoints and auto-commit go to the owner instead, so they
 * still work after close. Statements, metadata and result sets come back wrapped, either by
 * DriverRegistry.classCreator or by the proxies handle() builds. Wrapped statements are tracked in
 * a list so that release() can close them. close() releases first and only then tells the owner,
 * so the owner already sees a closed handle.
 */
package com.ibm.fluidquery.jdbcx.eloquabase;

import com.ibm.fluidquery.jdbc.eloquabase.DriverRegistry;
import com.ibm.fluidquery.jdbc.eloquabase.ExceptionFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The logical connection a pooled or XA connection hands out: it passes each call to the physical
 * connection, and the transaction calls to its owner (which refuses local ones while distributed),
 * logs the SQLExceptions of its statements, keeps the statements it wrapped, tells whether a local
 * or distributed (enlisted) transaction holds it, and tells its owner when its user closes it.
 */
public class WrappedConnection implements Connection {

  /**
   * One logger is shared by every instance, and it logs only at FINE, so these messages appear
   * only when that level is enabled for the package logger.
   */
  private static final Logger LOGGER = Logger.getLogger("com.ibm.fluidquery");

  /**
   * This pooled or XA connection receives the transaction calls, the statement close and failure
   * events, and the notice that the user closed this handle.
   */
  protected final BaseXAConnection owner;
  /**
   * The physical connection belongs to the pool, so closing this handle never closes it.
   */
  protected final Connection inner;
  /**
   * open() takes its closed-handle error, code 6009, from this factory.
   */
  public ExceptionFactory errors;
  /**
   * These are the wrapped statements still open. The list is guarded by this object's monitor
   * through the synchronized register, unregister and release methods. Duplicates are kept, and
   * remove drops only the first equal element.
   */
  private final List<Statement> statements = new ArrayList<>();
  /**
   * This is true while a distributed transaction holds the connection. setEnlisted changes it and
   * finish clears it.
   */
  private boolean enlisted;
  /**
   * release sets this and nothing resets it, so a closed handle stays closed; open() and isClosed
   * read it.
   */
  private boolean closed;

  public WrappedConnection(BaseXAConnection owner, Connection inner, ExceptionFactory errors) {
    this.owner = owner;
    this.inner = inner;
    this.errors = errors;
  }

  /**
   * Logs the physical connection's toString with the exception, so a failure can be traced to the
   * connection that raised it. It does not rethrow; callers still throw the exception themselves.
   */
  public void logError(SQLException e) {
    LOGGER.log(Level.FINE, "SQLException on " + inner, e);
  }

  public synchronized void registerStatement(Statement statement) {
    statements.add(statement);
  }

  /**
   * For proxies built by handle(), equals is identity, so only that exact proxy is removed. A
   * statement that is not in the list leaves it unchanged.
   */
  public synchronized void unregisterStatement(Statement statement) {
    statements.remove(statement);
  }

  /**
   * Only logs; the statement is neither closed nor removed from the list.
   */
  public void onStatementLeaked() {
    LOGGER.log(Level.FINE, "A statement of " + inner + " was not closed");
  }

  /**
   * A local transaction is one where the connection is not enlisted and the physical connection
   * has auto-commit off. For example, enlisted=true gives false whatever auto-commit is. This
   * reads the physical connection's flag, whereas getAutoCommit asks the owner.
   */
  public boolean hasActiveTransaction() throws SQLException {
    return !enlisted && !inner.getAutoCommit();
  }

  public boolean isEnlisted() {
    return enlisted;
  }

  public void setEnlisted(boolean enlisted) {
    this.enlisted = enlisted;
  }

  /** The end of a distributed transaction: the connection leaves it. */
  public void finish(boolean distributed) {
    // Clears the enlisted flag whatever the argument is; the statements and the closed flag are
    // left as they are.
    enlisted = false;
  }

  /** The pooled connection closed this handle; the physical connection stays with the pool. */
  public synchronized void release(boolean distributed) throws SQLException {
    // The loop iterates over a copy because closing a prepared proxy calls unregisterStatement on
    // this list. Removing from the list being iterated would throw
    // ConcurrentModificationException, and the reentrant lock lets that call run on the same
    // thread. If one close throws, the statements after it stay open and the exception propagates,
    // with closed already set.
    closed = true;
    for (Statement s : new ArrayList<>(statements)) {
      s.close();
    }
  }

  /**
   * Plain statements from createStatement come through here. The wrapper, not the raw statement,
   * is registered, so release closes the wrapper.
   */
  private Statement wrap(Statement s) {
    WrappedStatement w = DriverRegistry.classCreator.createStatementWrapper(this, s);
    registerStatement(w);
    return w;
  }

  /**
   * A handle of the given type over a statement or the metadata of the physical connection: it
   * answers getConnection with this connection, wraps the result sets it returns and logs its
   * SQLExceptions; a prepared statement is kept until it is closed, and the pooled connection's
   * statement event listeners hear when it is closed or fails.
   */
  public <T> T handle(Class<T> type, Object target) {
    // The proxy implements only the one requested interface and is defined in that interface's
    // class loader.
    T handle = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
      // getConnection is matched by name alone, so Statement.getConnection and
      // DatabaseMetaData.getConnection both return this logical connection rather than the
      // physical one.
      if (m.getName().equals("getConnection")) {
        return this;
      } else if (m.getName().equals("equals") || m.getName().equals("hashCode")) {
        // equals and hashCode never reach the target: equals (which has an argument) compares
        // proxies by identity, and hashCode (no arguments) uses the identity hash. Two handles
        // over the same statement are therefore unequal.
        return args != null ? proxy == args[0] : System.identityHashCode(proxy);
      }
      try {
        // Every other method, toString included, runs reflectively on the target.
        Object r = m.invoke(target, args);
        // This also matches callable proxies, since CallableStatement extends PreparedStatement.
        // The statement is unregistered and reported only after the target's close returned
        // normally; a close that throws leaves it registered.
        if (m.getName().equals("close") && proxy instanceof PreparedStatement) {
          unregisterStatement((Statement) proxy);
          owner.notifyListeners(List.of(proxy), List.of());
        }
        // Any ResultSet result, such as from executeQuery, getGeneratedKeys or a metadata query,
        // is returned as a row handle tied to this connection. Other values, including null, pass
        // through unchanged.
        return r instanceof ResultSet ? DriverRegistry.classCreator.createRowHandle((ResultSet) r, this) : r;
      } catch (InvocationTargetException e) {
        // Only SQLExceptions are logged, and only prepared proxies also report the failure to the
        // owner. Rethrowing the cause gives callers the original exception rather than the
        // reflection wrapper.
        if (e.getCause() instanceof SQLException) {
          logError((SQLException) e.getCause());
          if (proxy instanceof PreparedStatement) {
            owner.handleFailure((SQLException) e.getCause(), List.of(proxy));
          }
        }
        throw e.getCause();
      }
    }));
    // Only prepared handles are tracked at creation, so release closes them. Metadata handles and
    // other types are not tracked.
    if (handle instanceof PreparedStatement) {
      registerStatement((Statement) handle);
    }
    return handle;
  }

  /**
   * The physical connection while this handle is open. The transaction calls go to the owner even
   * when closed: the transaction manager may end the work after the user closed the handle.
   */
  private Connection open() throws SQLException {
    if (closed) {
      throw errors.createException(6009);
    }
    return inner;
  }

  @Override public void close() throws SQLException {
    // A second close does nothing. The owner is told only after every tracked statement has been
    // closed.
    if (!closed) {
      release(false);
      owner.connectionClosed();
    }
  }
  /**
   * Does not go through open(), so it answers instead of throwing once the handle is closed. It is
   * true if either the handle or the physical connection is closed.
   */
  @Override public boolean isClosed() throws SQLException { return closed || inner.isClosed(); }
  @Override public Statement createStatement() throws SQLException { return wrap(open().createStatement()); }
  @Override public Statement createStatement(int type, int concurrency) throws SQLException { return wrap(open().createStatement(type, concurrency)); }
  @Override public Statement createStatement(int type, int concurrency, int holdability) throws SQLException { return wrap(open().createStatement(type, concurrency, holdability)); }
  /**
   * Interfaces this object implements return this object; any other interface is asked of the
   * physical connection, without the closed check that open() makes.
   */
  @Override public <T> T unwrap(Class<T> iface) throws SQLException { return iface.isInstance(this) ? iface.cast(this) : inner.unwrap(iface); }
  @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this) || inner.isWrapperFor(iface); }
  @Override public void abort(java.util.concurrent.Executor executor) throws SQLException { open().abort(executor); }
  @Override public void clearWarnings() throws SQLException { open().clearWarnings(); }
  @Override public void commit() throws SQLException { owner.commit(); }
  @Override public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return open().createArrayOf(typeName, elements); }
  @Override public Blob createBlob() throws SQLException { return open().createBlob(); }
  @Override public Clob createClob() throws SQLException { return open().createClob(); }
  @Override public NClob createNClob() throws SQLException { return open().createNClob(); }
  @Override public SQLXML createSQLXML() throws SQLException { return open().createSQLXML(); }
  @Override public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return open().createStruct(typeName, attributes); }
  /**
   * Answers with the owner's auto-commit state rather than the physical connection's flag.
   */
  @Override public boolean getAutoCommit() throws SQLException { return owner.isAutoCommit(); }
  @Override public String getCatalog() throws SQLException { return open().getCatalog(); }
  @Override public Properties getClientInfo() throws SQLException { return open().getClientInfo(); }
  @Override public String getClientInfo(String name) throws SQLException { return open().getClientInfo(name); }
  @Override public int getHoldability() throws SQLException { return open().getHoldability(); }
  /**
   * The metadata handle answers with this connection, and open() refuses it after close.
   */
  @Override public DatabaseMetaData getMetaData() throws SQLException { return DriverRegistry.classCreator.createMetaDataHandle(open().getMetaData(), this); }
  @Override public int getNetworkTimeout() throws SQLException { return open().getNetworkTimeout(); }
  @Override public String getSchema() throws SQLException { return open().getSchema(); }
  @Override public int getTransactionIsolation() throws SQLException { return open().getTransactionIsolation(); }
  @Override public Map<String, Class<?>> getTypeMap() throws SQLException { return open().getTypeMap(); }
  @Override public SQLWarning getWarnings() throws SQLException { return open().getWarnings(); }
  @Override public boolean isReadOnly() throws SQLException { return open().isReadOnly(); }
  @Override public boolean isValid(int timeout) throws SQLException { return open().isValid(timeout); }
  @Override public String nativeSQL(String sql) throws SQLException { return open().nativeSQL(sql); }
  /**
   * Callable statements are wrapped through classCreator around the physical connection's
   * statement.
   */
  @Override public CallableStatement prepareCall(String sql) throws SQLException { return DriverRegistry.classCreator.createCallableHandle(this, open().prepareCall(sql)); }
  @Override public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { return DriverRegistry.classCreator.createCallableHandle(this, open().prepareCall(sql, type, concurrency)); }
  @Override public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { return DriverRegistry.classCreator.createCallableHandle(this, open().prepareCall(sql, type, concurrency, holdability)); }
  @Override public PreparedStatement prepareStatement(String sql) throws SQLException { return DriverRegistry.classCreator.createPreparedHandle(this, open().prepareStatement(sql)); }
  @Override public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { return DriverRegistry.classCreator.createPreparedHandle(this, open().prepareStatement(sql, columnIndexes)); }
  @Override public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { return DriverRegistry.classCreator.createPreparedHandle(this, open().prepareStatement(sql, columnNames)); }
  @Override public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { return DriverRegistry.classCreator.createPreparedHandle(this, open().prepareStatement(sql, autoGeneratedKeys)); }
  @Override public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException { return DriverRegistry.classCreator.createPreparedHandle(this, open().prepareStatement(sql, type, concurrency)); }
  @Override public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { return DriverRegistry.classCreator.createPreparedHandle(this, open().prepareStatement(sql, type, concurrency, holdability)); }
  @Override public void releaseSavepoint(Savepoint savepoint) throws SQLException { owner.releaseSavepoint(savepoint); }
  @Override public void rollback() throws SQLException { owner.rollback(); }
  @Override public void rollback(Savepoint savepoint) throws SQLException { owner.rollback(savepoint); }
  @Override public void setAutoCommit(boolean autoCommit) throws SQLException { owner.setAutoCommit(autoCommit); }
  @Override public void setCatalog(String catalog) throws SQLException { open().setCatalog(catalog); }
  /**
   * open() throws SQLException, which this signature (declaring only SQLClientInfoException)
   * cannot throw. The call therefore goes to the physical connection directly and also works on a
   * closed handle.
   */
  @Override public void setClientInfo(Properties properties) throws SQLClientInfoException { inner.setClientInfo(properties); }
  @Override public void setClientInfo(String name, String value) throws SQLClientInfoException { inner.setClientInfo(name, value); }
  @Override public void setHoldability(int holdability) throws SQLException { open().setHoldability(holdability); }
  @Override public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException { open().setNetworkTimeout(executor, milliseconds); }
  @Override public void setReadOnly(boolean readOnly) throws SQLException { open().setReadOnly(readOnly); }
  @Override public Savepoint setSavepoint() throws SQLException { return owner.setSavepoint(); }
  @Override public Savepoint setSavepoint(String name) throws SQLException { return owner.setSavepoint(name); }
  @Override public void setSchema(String schema) throws SQLException { open().setSchema(schema); }
  @Override public void setTransactionIsolation(int level) throws SQLException { open().setTransactionIsolation(level); }
  @Override public void setTypeMap(Map<String, Class<?>> map) throws SQLException { open().setTypeMap(map); }
}
