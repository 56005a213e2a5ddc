/*
 * Statement handle that forwards each JDBC call to an inner driver statement and keeps a link to
 * the wrapping connection. Closing is marked by setting the delegate to null. Most forwarding
 * methods rely on the NullPointerException this causes and turn it into a closed-statement error,
 * while close and cancel ignore it and isClosed reports true. Driver SQLExceptions are logged on
 * the connection before being rethrown. Result sets are wrapped through the registry's class
 * creator, and releaseResources lets a finalizing subclass report statements that were never
 * closed.
 */
package com.ibm.fluidquery.jdbcx.eloquabase;

import com.ibm.fluidquery.jdbc.eloquabase.DriverConnection;
import com.ibm.fluidquery.jdbc.eloquabase.DriverRegistry;
import com.ibm.fluidquery.jdbc.eloquabase.InnerStatement;
import com.ibm.fluidquery.jdbc.extensions.ExtStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class WrappedStatement implements Statement, BaseDependent, ExtStatement {
    private static String footprint = "$Revision: #2 $";
    /**
     * Inner driver statement, cast from the value given to attach. It becomes null once close
     * succeeds or clearBaseObject runs, and the NullPointerException a null delegate causes is how
     * the methods below detect a closed handle.
     */
    protected InnerStatement delegate;
    /**
     * Wrapping connection that the catch blocks log to and that close unregisters from; it must be
     * set before any call, since the error paths dereference it.
     */
    protected WrappedConnection connection;

    /**
     * Meant to be called from a finalizer: a delegate still present means close never completed,
     * so the connection is told the statement leaked before Object finalization runs.
     */
    protected void releaseResources() throws Throwable {
        if (delegate != null) {
            connection.onStatementLeaked();
        }
        super.finalize();
    }

    @Override
    public Object getBaseObject() {
        return delegate;
    }

    @Override
    public void clearBaseObject() {
        // Detaches the delegate without closing it or unregistering from the connection.
        // Afterwards the handle behaves as closed, and releaseResources reports no leak.
        this.delegate = null;
    }

    /**
     * Leaves both fields null; attach must be called before the handle is used, as
     * CleanupStatement's constructor does.
     */
    WrappedStatement() {
    }

    public WrappedStatement(WrappedConnection conn, Statement inner) {
        attach(conn, inner);
    }

    public void attach(WrappedConnection conn, Statement inner) {
        // Can be called again to rebind the handle. The cast throws ClassCastException for a
        // statement that is not an InnerStatement, after the connection field has already been
        // set.
        this.connection = conn;
        this.delegate = (InnerStatement) inner;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // On a closed handle the delegate call throws NullPointerException, which becomes the
        // closed-statement error from newClosedError; most methods below repeat this pattern.
        try {
            ResultSet r = this.delegate.executeQuery(sql);
            // Each query result is wrapped with this statement and the wrapping connection, so the
            // caller gets a handle rather than the driver's result set.
            return DriverRegistry.classCreator.createResultSetHandle(this, r, this.connection);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            // Driver errors are recorded on the connection and then rethrown unchanged, so callers
            // still see the original SQLException.
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        try {
            // Returns the driver's update count as is; no wrapping is needed for a non-query.
            return this.delegate.executeUpdate(sql);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        try {
            // True means the first result is a result set, which getResultSet then wraps; false
            // means an update count or no result.
            return this.delegate.execute(sql);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public void close() throws SQLException {
        // On a second close the null delegate throws NullPointerException inside the block, which
        // is swallowed, so repeated close calls do nothing.
        try {
            // Locking the connection keeps closing, unregistering and nulling the delegate
            // together against other code that locks the same connection object.
            synchronized (this.connection) {
                // The driver statement is closed first. If that throws, unregistering and nulling
                // are skipped, so the handle keeps its delegate and registration and close can be
                // called again.
                this.delegate.close();
                this.connection.unregisterStatement(this);
                // Nulling the delegate is what marks the handle closed for every other method, and
                // it stops releaseResources from reporting a leak.
                this.delegate = null;
            }
        } catch (NullPointerException npe) {
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        try {
            // Getters and setters such as this one forward unchanged; values are not checked or
            // cached here, so each call reaches the driver statement.
            return this.delegate.getMaxFieldSize();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public void setMaxFieldSize(int size) throws SQLException {
        try {
            this.delegate.setMaxFieldSize(size);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public int getMaxRows() throws SQLException {
        try {
            return this.delegate.getMaxRows();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        try {
            this.delegate.setMaxRows(max);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        try {
            this.delegate.setEscapeProcessing(enable);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        try {
            return this.delegate.getQueryTimeout();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        try {
            // The timeout in seconds is passed straight to the driver statement without any check
            // in this class.
            this.delegate.setQueryTimeout(seconds);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public void cancel() throws SQLException {
        // Unlike most methods, cancel on a closed handle is a silent no-op: the
        // NullPointerException is caught and dropped.
        try {
            this.delegate.cancel();
        } catch (NullPointerException npe) {
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        try {
            // Warnings come from the driver statement; after close this throws the closed error
            // instead of returning null.
            return this.delegate.getWarnings();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public void clearWarnings() throws SQLException {
        try {
            this.delegate.clearWarnings();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        try {
            this.delegate.setCursorName(name);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        try {
            ResultSet r = this.delegate.getResultSet();

            // A null driver result, when the current result is an update count or there are no
            // more results, is returned as null rather than wrapped.
            ResultSetWrapper rsw = null;
            if (r != null) {
                // Each call creates a new wrapper, so two calls for the same current result give
                // two distinct handles.
                rsw = DriverRegistry.classCreator.createResultSetHandle(this, r, this.connection);
            }
            return rsw;
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public int getUpdateCount() throws SQLException {
        try {
            return this.delegate.getUpdateCount();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        try {
            return this.delegate.getMoreResults();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        try {
            this.delegate.setFetchDirection(direction);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {
        try {
            return this.delegate.getFetchDirection();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        try {
            this.delegate.setFetchSize(rows);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        try {
            return this.delegate.getFetchSize();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        try {
            return this.delegate.getResultSetConcurrency();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public int getResultSetType() throws SQLException {
        try {
            return this.delegate.getResultSetType();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        try {
            // Batch commands accumulate in the driver statement, and this class keeps no copy, so
            // clearBatch and executeBatch act on the driver's batch.
            this.delegate.addBatch(sql);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public void clearBatch() throws SQLException {
        try {
            this.delegate.clearBatch();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public int[] executeBatch() throws SQLException {
        try {
            // The per-command counts come straight from the driver; on a closed handle the closed
            // error is thrown before anything runs.
            return this.delegate.executeBatch();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public Connection getConnection() {
        // Returns the wrapping connection rather than the driver's. It reads no delegate, so it
        // still answers after close.
        return this.connection;
    }

    // A null delegate means the statement has already been closed.
    protected SQLException newClosedError() {
        // Only builds the exception, from code 6009 of the connection's exception factory; callers
        // throw it themselves.
        return this.connection.errors.createException(6009);
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        try {
            return this.delegate.getMoreResults(current);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        try {
            ResultSet r = this.delegate.getGeneratedKeys();
            // Generated keys are wrapped the same way as a query result, tied to this statement
            // and connection.
            return DriverRegistry.classCreator.createResultSetHandle(this, r, this.connection);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            // The key-generation variants of executeUpdate and execute pass the flag or column
            // list through unchanged; the keys are then read with getGeneratedKeys.
            return this.delegate.executeUpdate(sql, autoGeneratedKeys);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        try {
            return this.delegate.executeUpdate(sql, columnIndexes);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        try {
            return this.delegate.executeUpdate(sql, columnNames);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            return this.delegate.execute(sql, autoGeneratedKeys);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        try {
            return this.delegate.execute(sql, columnIndexes);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        try {
            return this.delegate.execute(sql, columnNames);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        try {
            return this.delegate.getResultSetHoldability();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public void setLongDataCacheSize(int size) throws SQLException {
        try {
            // Driver-specific setting from ExtStatement, forwarded with the same closed-handle and
            // error handling as the JDBC setters.
            this.delegate.setLongDataCacheSize(size);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public int getLongDataCacheSize() throws SQLException {
        try {
            return this.delegate.getLongDataCacheSize();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        try {
            // A closed handle answers true instead of throwing, so callers can test it without a
            // try block; an open one reports the driver statement's own state.
            return this.delegate.isClosed();
        } catch (NullPointerException npe) {
            return true;
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public void setPoolable(boolean permit) throws SQLException {
        try {
            this.delegate.setPoolable(permit);
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        try {
            // Close-on-completion is tracked by the driver statement. If the driver closes itself,
            // the delegate here stays set and isClosed answers from the driver.
            this.delegate.closeOnCompletion();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        try {
            return this.delegate.isCloseOnCompletion();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    @Override
    public boolean isPoolable() throws SQLException {
        try {
            return this.delegate.isPoolable();
        } catch (NullPointerException npe) {
            throw newClosedError();
        } catch (SQLException sqle) {
            this.connection.logError(sqle);
            throw sqle;
        }
    }

    public DriverConnection getUnderlyingConnection() {
        // Has no closed-handle handling, unlike the JDBC methods, so it needs an open handle; it
        // returns the driver-level connection behind the inner statement.
        return this.delegate.getConnectionHandle();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        // Wrapper queries are answered by the inner statement, so they resolve against the driver
        // statement rather than this handle; they also need an open handle.
        return this.delegate.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return this.delegate.unwrap(iface);
    }
}
