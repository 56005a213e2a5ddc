package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquaphoenix.api.io.SqlStatement;

import java.sql.*;

/**
 * The java.sql.Statement of a connection: runs a SELECT through the connection's SQL engine and
 * hands its rows out as a ResultHandle, the one open result of the statement. Row changes and
 * batches are refused for now.
 */
public class EloquaStatement implements StatementHandle {

    /** The engine side of the connection, which runs the statement and owns its column values. */
    public com.ibm.fluidquery.eloquaphoenix.jdbc.EloquaConnection connection;
    /** The connection getConnection() gives. */
    protected final DriverConnection handle;
    protected final QueryOptions options = new QueryOptions();
    protected ResultSet results;
    private boolean closed, poolable, closeOnCompletion;
    private int queryTimeout, maxFieldSize, longDataCacheSize;

    public EloquaStatement(com.ibm.fluidquery.eloquaphoenix.jdbc.EloquaConnection connection, DriverConnection handle) {
        this.connection = connection;
        this.handle = handle;
    }

    protected void checkOpen() throws SQLException {
        if (closed)
            throw connection.getExceptionFactory().createException(6009);
    }

    /** Runs the SELECT with the parameter values; its result replaces the statement's last one. */
    protected ResultSet run(SqlStatement statement, Object[] parameters) throws SQLException {
        checkOpen();
        if (results != null)
            results.close();
        results = null;
        return results = DriverRegistry.classCreator.createResultHandle(this, options,
                connection.executeQuery(this, statement, parameters, options.maxRows));
    }

    @Override public ResultSet executeQuery(String sql) throws SQLException {
        checkOpen();
        SqlStatement statement = connection.prepare(sql);
        if (statement.parameterCount > 0)
            throw new SQLException("No value was given for parameter 1; ? parameters need a PreparedStatement.", "07002");
        return run(statement, new Object[0]);
    }

    @Override public boolean execute(String sql) throws SQLException {
        executeQuery(sql);
        return true;
    }

    /** A SELECT gives rows, not a count; any other statement is refused by prepare. */
    @Override public int executeUpdate(String sql) throws SQLException {
        checkOpen();
        connection.prepare(sql);
        throw new SQLException("A SELECT gives a result set, not an update count; run it with executeQuery.", "HY000");
    }

    @Override public int executeUpdate(String sql, int keys) throws SQLException { return executeUpdate(sql); }
    @Override public int executeUpdate(String sql, int[] columns) throws SQLException { return executeUpdate(sql); }
    @Override public int executeUpdate(String sql, String[] columns) throws SQLException { return executeUpdate(sql); }
    @Override public boolean execute(String sql, int keys) throws SQLException { return execute(sql); }
    @Override public boolean execute(String sql, int[] columns) throws SQLException { return execute(sql); }
    @Override public boolean execute(String sql, String[] columns) throws SQLException { return execute(sql); }

    @Override public void close() throws SQLException {
        if (results != null)
            results.close();
        results = null;
        closed = true;
    }

    @Override public boolean isClosed() { return closed; }
    @Override public ResultSet getResultSet() throws SQLException { checkOpen(); return results; }
    @Override public int getUpdateCount() throws SQLException { checkOpen(); return -1; }
    @Override public boolean getMoreResults() throws SQLException { return getMoreResults(CLOSE_CURRENT_RESULT); }
    @Override public boolean getMoreResults(int current) throws SQLException {
        checkOpen();
        if (results != null && current != KEEP_CURRENT_RESULT)
            results.close();
        results = null;
        return false;
    }
    @Override public int getMaxRows() throws SQLException { checkOpen(); return (int) options.maxRows; }
    @Override public void setMaxRows(int max) throws SQLException {
        checkOpen();
        if (max < 0)
            throw new SQLException("The row limit cannot be negative.", "HY024");
        options.maxRows = max;
    }
    @Override public int getFetchSize() throws SQLException { checkOpen(); return options.fetchSize; }
    @Override public void setFetchSize(int rows) throws SQLException { checkOpen(); options.fetchSize = rows; }
    @Override public int getFetchDirection() { return ResultSet.FETCH_FORWARD; }
    @Override public void setFetchDirection(int direction) throws SQLException { if (direction != ResultSet.FETCH_FORWARD) throw ResultHandle.unsupported(); }
    @Override public int getResultSetConcurrency() { return options.concurrency; }
    @Override public int getResultSetType() { return options.type; }
    @Override public int getResultSetHoldability() { return options.holdability; }
    @Override public Connection getConnection() throws SQLException { checkOpen(); return handle; }
    @Override public DriverConnection getConnectionHandle() { return handle; }
    @Override public void setLongDataCacheSize(int size) { longDataCacheSize = size; }
    @Override public int getLongDataCacheSize() { return longDataCacheSize; }
    @Override public int getMaxFieldSize() { return maxFieldSize; }
    @Override public void setMaxFieldSize(int max) { maxFieldSize = max; }
    @Override public int getQueryTimeout() { return queryTimeout; }
    @Override public void setQueryTimeout(int seconds) { queryTimeout = seconds; }
    @Override public void setEscapeProcessing(boolean enable) { }
    @Override public void cancel() throws SQLException { throw ResultHandle.unsupported(); }
    @Override public SQLWarning getWarnings() { return null; }
    @Override public void clearWarnings() { }
    @Override public void setPoolable(boolean poolable) { this.poolable = poolable; }
    @Override public boolean isPoolable() { return poolable; }
    @Override public void closeOnCompletion() { closeOnCompletion = true; }
    @Override public boolean isCloseOnCompletion() { return closeOnCompletion; }
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw ResultHandle.unsupported(); }
    @Override public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }

    // Cursor names and batches:
    @Override public void setCursorName(String a0) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void addBatch(String a0) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void clearBatch() throws SQLException { throw ResultHandle.unsupported(); }
    @Override public int[] executeBatch() throws SQLException { throw ResultHandle.unsupported(); }
    @Override public ResultSet getGeneratedKeys() throws SQLException { throw ResultHandle.unsupported(); }
}
