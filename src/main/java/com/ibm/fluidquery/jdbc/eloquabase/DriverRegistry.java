package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.jdbcx.eloquabase.CallableHandle;
import com.ibm.fluidquery.jdbcx.eloquabase.CleanupStatement;
import com.ibm.fluidquery.jdbcx.eloquabase.WrappedConnection;
import com.ibm.fluidquery.jdbcx.eloquabase.MetaDataHandle;
import com.ibm.fluidquery.jdbcx.eloquabase.ParameterSource;
import com.ibm.fluidquery.jdbcx.eloquabase.PreparedHandle;
import com.ibm.fluidquery.jdbcx.eloquabase.ResultSetWrapper;
import com.ibm.fluidquery.jdbcx.eloquabase.WrappedStatement;
import com.ibm.fluidquery.jdbcx.eloquabase.XAConnectionWrapper;
import com.ibm.fluidquery.jdbcx.eloquabase.XADataSourceImpl;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The JDBC drivers known by name: for each, its settings, URL parser and property processor, and
 * the class of its engine-side connection (com.ibm.fluidquery.jdbc.&lt;name in lower case&gt;.&lt;name&gt;ImplConnection,
 * found by name as BaseMessages finds &lt;name&gt;LocalMessages). The one instance, classCreator, makes
 * the driver's handle and wrapper objects.
 */
public class DriverRegistry implements BaseClassCreator {

  public static BaseClassCreator classCreator = new DriverRegistry();

  private static final ConcurrentHashMap<Class<?>, String> names = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, DriverSettings> settings = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, BaseURLParser> parsers = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, DriverConnection.PropertyProcessor> processors = new ConcurrentHashMap<>();

  /** A null parser reads the standard URL form; a null processor leaves the properties as they are. */
  public static void register(String name, BaseDriver driver, DriverSettings driverSettings,
                              BaseURLParser parser, DriverConnection.PropertyProcessor processor) {
    names.put(driver.getClass(), name);
    settings.put(name, driverSettings);
    parsers.put(name, parser == null ? new DriverURLParser() : parser);
    if (processor != null) {
      processors.put(name, processor);
    }
  }

  public static String getDriverName(BaseDriver driver) {
    return names.get(driver.getClass());
  }

  public static BaseURLParser getUrlParser(String driverName) {
    return parsers.get(driverName);
  }

  /** A new, unopened connection of the named driver. */
  public static DriverConnection createConnection(String driverName) throws SQLException {
    DriverConnection c = new DriverConnection();
    c.driverName = driverName;
    c.settings = settings.get(driverName);
    if (processors.containsKey(driverName)) {
      c.propertyProcessor = processors.get(driverName);
    }
    String implName = "com.ibm.fluidquery.jdbc." + driverName.toLowerCase() + "." + driverName + "ImplConnection";
    try {
      c.implConnection = Class.forName(implName).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new SQLException(implName + ": " + e, e);
    }
    return c;
  }

  public static DriverConnection connectionFor(BaseDriver driver) throws SQLException {
    return createConnection(getDriverName(driver));
  }

  // ---------------------------------------------------------------- BaseClassCreator

  @Override
  public DriverConnection createConnectionInfo() {
    return new DriverConnection();
  }

  @Override
  public XAConnectionWrapper createXAConnection(XADataSourceImpl dataSource, DriverConnection connection) throws SQLException {
    return new XAConnectionWrapper(dataSource, connection);
  }

  @Override
  public BaseDatabaseMetaData createDatabaseMetaData(DriverConnection connection, ConnectionOptions options) throws SQLException {
    return new BaseDatabaseMetaData(connection, options);
  }

  @Override
  public ResultSetWrapper createResultSetHandle(WrappedStatement ws, ResultSet rs, WrappedConnection wc) throws SQLException {
    return rs == null ? null : new ResultSetWrapper(ws, rs, wc);
  }

  @Override
  public ResultSetWrapper createRowHandle(ResultSet rs, WrappedConnection wc) throws SQLException {
    return createResultSetHandle(null, rs, wc);
  }

  @Override
  public WrappedStatement createStatementWrapper(WrappedConnection wc, Statement st) {
    return new CleanupStatement(wc, st);
  }

  @Override
  public ExceptionFactory createErrorMessages(String driverName) throws SQLException {
    return new ExceptionFactory(new BaseMessages(driverName));
  }

  @Override
  public ExceptionFactory createErrorHandle(BaseMessages messages, boolean includeDriverName) {
    return new ExceptionFactory(messages, includeDriverName);
  }

  // Tables, columns, cursors and procedures belong to the engine's statements, which this driver
  // does not make through handles.

  private static SQLException unsupported(String what) {
    return new SQLFeatureNotSupportedException(what + " handles are not supported.", "0A000");
  }

  @Override
  public TableHandle createTableHandle(DriverConnection dc, String schema, int val4, int val2, int i0) throws SQLException {
    throw unsupported("Table");
  }

  @Override
  public ColumnHandle createColumnHandle(TableHandle dh, ColumnInfo cf) {
    return null;
  }

  @Override
  public DatabaseMetaHandle createDatabaseMetaHandle(Connection driverConn) {
    return null;
  }

  @Override
  public CursorHandle createCursor(CursorSource cr) {
    return null;
  }

  @Override
  public ProcedureInfo createProcedure(DriverConnection c0, String name, int val0, int val2, int val3,
                                       boolean bool0, QueryOptions opts, String[] recBuf) throws SQLException {
    throw unsupported("Procedure");
  }

  @Override
  public ProcedureHandle createProcedureHandle(ProcedureInfo proc, ColumnInfo recBuf) {
    return null;
  }

  @Override
  public ResultHandle createResultHandle(StatementHandle st, QueryOptions opts, ReadOptions ro) throws SQLException {
    return new ResultHandle((EloquaStatement) st, opts, ro);
  }

  @Override
  public ValueHandle createValueHandle(Object val1, ExceptionFactory rm) {
    return null;
  }

  @Override
  public StatementHandle createStatementHandle(DriverConnection dc, int type, int concurrency, int holdability) throws SQLException {
    // Results are read forward only and never updated, whatever type and concurrency are asked.
    EloquaStatement statement = new EloquaStatement(dc.getEngine(), dc);
    statement.options.holdability = holdability;
    return statement;
  }

  @Override
  public CallableHandle createCallableHandle(WrappedConnection conn, CallableStatement cs) {
    return conn.handle(CallableHandle.class, cs);
  }

  @Override
  public WrappedConnection createParameterHandle(ParameterSource ps, ExceptionFactory msgs) {
    return new WrappedConnection(ps.owner, ps.connection, msgs);
  }

  @Override
  public MetaDataHandle createMetaDataHandle(DatabaseMetaData md, WrappedConnection conn) {
    return conn.handle(MetaDataHandle.class, md);
  }

  @Override
  public ParameterSource createParameterSource(DriverConnection dc) {
    return new ParameterSource(dc);
  }

  @Override
  public PreparedHandle createPreparedHandle(WrappedConnection wc, PreparedStatement ps) {
    return wc.handle(PreparedHandle.class, ps);
  }
}
