/*
 * XA connection that ties a driver connection to a physical core, a lazily built XA resource and
 * statement-event listeners. setup, run by the two-argument constructor or called directly, must
 * come before other calls. While the distributed flag is set, turning auto-commit on, commit,
 * rollback and savepoints are refused with errors, and isAutoCommit reports false. beginXaWork and
 * endXaWork save and restore the connection's auto-commit around XA work. finishTransaction
 * notifies listeners, finishes the transaction and reports failures as statement errors.
 */
package com.ibm.fluidquery.jdbcx.eloquabase;

import com.ibm.fluidquery.jdbc.eloquabase.DriverConnection;

import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.util.List;

import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

public class XAConnectionWrapper extends BaseXAConnection implements XAConnection {
    private static String footprint = "$Revision: #2 $";
    private XADataSourceImpl dataSource;
    private XAResourceImpl xaResource;
    protected ConnectionCore physicalConnection;
    /**
     * When true, the local transaction calls below are rejected; the flag is also passed to
     * release on close and to finish on completion.
     */
    private boolean distributed = false;
    /**
     * Auto-commit value captured by beginXaWork for endXaWork to restore; before any begin it
     * holds the default false.
     */
    private boolean savedAutoCommit;
    EventNotifier eventNotifier;

    /**
     * Leaves the instance empty; setup must run before any other call.
     */
    public XAConnectionWrapper() {
    }

    public XAConnectionWrapper(XADataSourceImpl ds, DriverConnection nc) throws SQLException {
        setup(ds, nc);
    }

    /**
     * Fields are reset before the core is built, so an instance can be set up again. If building
     * or configuring the core throws, the native connection is closed before the error is
     * rethrown.
     */
    public void setup(XADataSourceImpl ds, DriverConnection nc) throws SQLException {
        super.initialize(nc);
        this.dataSource = ds;
        this.xaResource = null;
        this.physicalConnection = null;

        try {
            this.physicalConnection = ds.createCore(nc);
            this.physicalConnection.errors = super.errors;
            this.physicalConnection.owner = this;

            // A missing loginTimeout property means 0. A non-numeric value throws
            // NumberFormatException, which the catch below also takes.
            String timeoutValue = nc.getProperties().getValue("loginTimeout");

            if (timeoutValue != null) {
                this.physicalConnection.setLoginTimeout(Integer.parseInt(timeoutValue));
            } else {
                this.physicalConnection.setLoginTimeout(0);
            }
            // Built only after the core is configured, so the listener methods work only on an
            // instance whose setup succeeded.
            this.eventNotifier = new EventNotifier(this);
        } catch (SQLException | RuntimeException e) {
            nc.close();
            throw e;
        }
    }

    @Override
    public synchronized XAResource getXAResource() throws SQLException {
        if (isClosed()) {
            throw super.errors.createException(6009);
        }
        // Built on the first request and then reused; the method's lock keeps concurrent callers
        // from creating two resources.
        if (this.xaResource == null) {
            this.xaResource = new XAResourceImpl(this, this.physicalConnection);
        }
        return this.xaResource;
    }

    @Override
    public synchronized void close() throws SQLException {
        if (isClosed()) {
            return;
        }
        // Errors closing the core are swallowed, so the driver connection is still released with
        // the distributed flag.
        try {
            this.physicalConnection.closeCore();
        } catch (Throwable throwable) {
        }

        super.connection.release(this.distributed);
    }

    final void beginXaWork() throws SQLException {
        // Refuses to start XA work while the connection has an active transaction (6095).
        // Otherwise auto-commit is saved, forced on and the connection marked enlisted; for
        // example, a saved false is set to true now and back to false by endXaWork.
        if (super.connection.hasActiveTransaction()) {
            throw super.errors.createException(6095);
        }

        this.savedAutoCommit = super.connection.getAutoCommit();

        if (!this.savedAutoCommit) {
            super.connection.setAutoCommit(true);
        }

        if (!super.connection.isEnlisted()) {
            super.connection.setEnlisted(true);
        }
    }

    final void endXaWork() throws SQLException {
        // Restores the value saved by beginXaWork, so the two must be called as a pair.
        super.connection.setAutoCommit(this.savedAutoCommit);
    }

    public synchronized void setDistributed(boolean b) throws SQLException {
        this.distributed = b;
    }

    @Override
    public synchronized boolean isAutoCommit() throws SQLException {
        if (this.distributed) {
            return false;
        }

        return super.isAutoCommit();
    }

    @Override
    public synchronized void setAutoCommit(boolean b) throws SQLException {
        // In distributed mode only turning auto-commit on is refused (6072); turning it off is
        // accepted without reaching the base class.
        if (this.distributed) {
            if (b) {
                throw super.errors.createException(6072);
            }
        } else {
            super.setAutoCommit(b);
        }
    }

    @Override
    public synchronized void commit() throws SQLException {
        if (this.distributed) {
            throw super.errors.createException(6073);
        }

        super.commit();
    }

    @Override
    public synchronized void rollback() throws SQLException {
        if (this.distributed) {
            throw super.errors.createException(6074);
        }

        super.rollback();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        if (this.distributed) {
            throw super.errors.createException(6086);
        }

        return super.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        if (this.distributed) {
            throw super.errors.createException(6086);
        }

        return super.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint save) throws SQLException {
        if (this.distributed) {
            throw super.errors.createException(6074);
        }

        super.rollback(save);
    }

    @Override
    public void releaseSavepoint(Savepoint save) throws SQLException {
        if (this.distributed) {
            throw super.errors.createException(6087);
        }

        super.releaseSavepoint(save);
    }

    @Override
    public void finishTransaction(List statements, List SQLStates) {
        try {
            // Under the connection's lock, listeners are notified first, then the connection
            // finishes and the core is notified of the commit; afterCompletion runs after the lock
            // is released.
            synchronized (super.connection) {
                notifyListeners(statements, SQLStates);
                super.connection.finish(this.distributed);
                this.physicalConnection.notifyCommit();
            }

            afterCompletion();
        } catch (SQLException e) {
            // An SQLException from any of these steps, afterCompletion included, goes to the
            // listeners as a statement error instead of propagating.
            handleFailure(e, statements);
        }
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener) {
        this.eventNotifier.addListener(listener);
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
        this.eventNotifier.removeListener(listener);
    }

    @Override
    final void notifyListeners(List statements, List SQLStates) throws SQLException {
        this.eventNotifier.fireStatementEvents(statements, SQLStates);
    }

    @Override
    final void handleFailure(SQLException e, List unclosedStatements) {
        this.eventNotifier.fireStatementErrors(e, unclosedStatements);
    }

    @Override
    public NClob createNClob() throws SQLException {
        return super.connection.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return super.connection.createSQLXML();
    }
}
