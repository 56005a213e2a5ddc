/*
 * Runs SQL for one connection: each text is parsed by the engine connection, a SELECT goes to its
 * executeQuery and the rows are wrapped in a result handle, and a row change goes to its
 * executeUpdate for a count. run and update first close the statement's previous result, so at
 * most one result is open at a time, and each sets updateCount to the new count or -1. The same
 * QueryOptions object, carrying the row limit and fetch size, is passed to each result handle this
 * statement makes. A closed statement refuses most calls with error 6009 from the engine's
 * exception factory.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquaphoenix.api.io.SqlStatement;

import java.sql.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The java.sql.Statement of a connection: runs a SELECT through the connection's SQL engine and
 * hands its rows out as a ResultHandle, the one open result of the statement; INSERT, UPDATE and
 * DELETE give the count of rows they changed.
 */
public class EloquaStatement implements StatementHandle {

    /** The engine side of the connection, which runs the statement and owns its column values. */
    public com.ibm.fluidquery.eloquaphoenix.jdbc.EloquaConnection connection;
    /** The connection getConnection() gives. */
    protected final DriverConnection handle;
    protected final QueryOptions options = new QueryOptions();
    protected ResultSet results;
    private boolean closed, poolable, closeOnCompletion;
    /**
     * updateCount is -1 whenever the last execution gave rows or none has run, and JDBC reads -1
     * as no count.
     */
    private int queryTimeout, maxFieldSize, longDataCacheSize, updateCount = -1;
    /**
     * Statements parsed by addBatch, each checked to have no ? and not to be a SELECT.
     */
    private final List<SqlStatement> batch = new ArrayList<>();

    public EloquaStatement(com.ibm.fluidquery.eloquaphoenix.jdbc.EloquaConnection connection, DriverConnection handle) {
        this.connection = connection;
        this.handle = handle;
    }

    protected void checkOpen() throws SQLException {
        // close sets closed and no method here resets it, so after close every caller of this
        // check fails.
        if (closed)
            throw connection.getExceptionFactory().createException(6009);
    }

    /** Runs the SELECT with the parameter values; its result replaces the statement's last one. */
    protected ResultSet run(SqlStatement statement, Object[] parameters) throws SQLException {
        checkOpen();
        // The old result is closed and cleared before the new query runs, so a query that fails
        // leaves no earlier result open.
        if (results != null)
            results.close();
        results = null;
        updateCount = -1;
        // The row limit goes to the engine with the query, and the same options object goes to the
        // new handle.
        return results = DriverRegistry.classCreator.createResultHandle(this, options,
                connection.executeQuery(this, statement, parameters, options.maxRows));
    }

    /** Runs the INSERT, UPDATE or DELETE with the parameter values; the count of rows it changed. */
    protected int update(SqlStatement statement, Object[] parameters) throws SQLException {
        checkOpen();
        // Checked before the previous result is closed, so a refused SELECT leaves that result
        // open.
        if (statement.kind == SqlStatement.SELECT)
            throw new SQLException("A SELECT gives a result set, not an update count; run it with executeQuery.", "HY000");
        if (results != null)
            results.close();
        results = null;
        // One row of values with false as the flag; the engine gives an array of counts and only
        // the first is kept, which also becomes what getUpdateCount reports.
        return updateCount = connection.executeUpdate(statement, java.util.Collections.singletonList(parameters), false)[0];
    }

    private SqlStatement prepare(String sql) throws SQLException {
        checkOpen();
        SqlStatement statement = connection.prepare(sql);
        // A plain Statement has no way to set values, so text with any ? is refused at once; with
        // two ? the error still names parameter 1.
        if (statement.parameterCount > 0)
            throw new SQLException("No value was given for parameter 1; ? parameters need a PreparedStatement.", "07002");
        return statement;
    }

    @Override public ResultSet executeQuery(String sql) throws SQLException {
        return run(prepare(sql), new Object[0]);
    }

    /** True for a SELECT, whose rows getResultSet gives; false for a row change, whose count getUpdateCount gives. */
    protected boolean execute(SqlStatement statement, Object[] parameters) throws SQLException {
        if (statement.kind == SqlStatement.SELECT)
            return run(statement, parameters) != null;
        // update sets updateCount, which the caller then reads with getUpdateCount.
        update(statement, parameters);
        return false;
    }

    @Override public boolean execute(String sql) throws SQLException {
        return execute(prepare(sql), new Object[0]);
    }

    @Override public int executeUpdate(String sql) throws SQLException {
        return update(prepare(sql), new Object[0]);
    }

    /**
     * The key and column arguments are ignored here and in the five forms below, and
     * getGeneratedKeys refuses, so no generated keys come back.
     */
    @Override public int executeUpdate(String sql, int keys) throws SQLException { return executeUpdate(sql); }
    @Override public int executeUpdate(String sql, int[] columns) throws SQLException { return executeUpdate(sql); }
    @Override public int executeUpdate(String sql, String[] columns) throws SQLException { return executeUpdate(sql); }
    @Override public boolean execute(String sql, int keys) throws SQLException { return execute(sql); }
    @Override public boolean execute(String sql, int[] columns) throws SQLException { return execute(sql); }
    @Override public boolean execute(String sql, String[] columns) throws SQLException { return execute(sql); }

    @Override public void close() throws SQLException {
        // Closing twice is harmless: the second call finds results null and only sets closed
        // again.
        if (results != null)
            results.close();
        results = null;
        closed = true;
    }

    @Override public boolean isClosed() { return closed; }
    @Override public ResultSet getResultSet() throws SQLException { checkOpen(); return results; }
    @Override public int getUpdateCount() throws SQLException { checkOpen(); return updateCount; }
    @Override public boolean getMoreResults() throws SQLException { return getMoreResults(CLOSE_CURRENT_RESULT); }
    @Override public boolean getMoreResults(int current) throws SQLException {
        checkOpen();
        // Each execution gives at most one result, so there is never another; the current one is
        // closed unless KEEP_CURRENT_RESULT is asked, and the field is cleared either way.
        if (results != null && current != KEEP_CURRENT_RESULT)
            results.close();
        results = null;
        updateCount = -1;
        return false;
    }
    @Override public int getMaxRows() throws SQLException { checkOpen(); return (int) options.maxRows; }
    @Override public void setMaxRows(int max) throws SQLException {
        checkOpen();
        // A negative limit is refused with state HY024; an accepted value is stored and used by
        // the next run.
        if (max < 0)
            throw new SQLException("The row limit cannot be negative.", "HY024");
        options.maxRows = max;
    }
    @Override public int getFetchSize() throws SQLException { checkOpen(); return options.fetchSize; }
    /**
     * Any value is stored without a range check.
     */
    @Override public void setFetchSize(int rows) throws SQLException { checkOpen(); options.fetchSize = rows; }
    @Override public int getFetchDirection() { return ResultSet.FETCH_FORWARD; }
    /**
     * Only forward fetching is accepted; any other direction throws.
     */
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

    @Override public void addBatch(String sql) throws SQLException {
        // prepare also refuses text with ?, since a batch entry here carries no values.
        SqlStatement statement = prepare(sql);
        if (statement.kind == SqlStatement.SELECT)
            throw new SQLException("A SELECT cannot run in a batch.", "HY000");
        batch.add(statement);
    }

    @Override public void clearBatch() { batch.clear(); }

    /** Runs the statements added in turn; the first that fails stops the batch with a BatchUpdateException. */
    @Override public int[] executeBatch() throws SQLException {
        // An empty batch gives an empty array without reaching the engine.
        int[] counts = new int[batch.size()];
        try {
            for (int i = 0; i < counts.length; ++i)
                try {
                    // Each run goes through update, which closes any open result and leaves
                    // updateCount at this statement's count.
                    counts[i] = update(batch.get(i), new Object[0]);
                } catch (SQLException e) {
                    // Only the counts before index i are kept; if the third statement fails, the
                    // exception holds the two counts before it.
                    throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), Arrays.copyOf(counts, i), e);
                }
            return counts;
        } finally {
            // Cleared even after a failure, so the statements are not run again by the next
            // executeBatch.
            batch.clear();
        }
    }

    // Cursor names:
    @Override public void setCursorName(String name) throws SQLException { throw ResultHandle.unsupported(); }
    /**
     * No keys are returned by any form of execute or executeUpdate.
     */
    @Override public ResultSet getGeneratedKeys() throws SQLException { throw ResultHandle.unsupported(); }
}
