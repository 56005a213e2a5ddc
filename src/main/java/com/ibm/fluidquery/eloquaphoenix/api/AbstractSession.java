/*
 * Holds state shared by the Session objects that use one delegate: the driver configuration and
 * tracer taken from the session passed at construction, counters of rows fetched, batch depth,
 * pending operations, transaction depth and opens, and the last authentication time. Every counter
 * and time method is synchronized on the delegate, so sessions on different threads update them
 * one at a time. select throws unless a subclass overrides it. authenticate, logout, delete,
 * update and insert must be supplied by each subclass.
 */
package com.ibm.fluidquery.eloquaphoenix.api;

import com.ibm.fluidquery.eloquaphoenix.api.core.TraceLogger;

/**
 * The pooled, authenticated part of a session, shared by the Session objects that acquire it:
 * it keeps their counters and the time of the last authentication. Subclasses do the
 * session-level work of one REST source.
 */
public abstract class AbstractSession {
    /**
     * Fixed at construction from the creating session's getConfig(); the Session arguments of
     * later calls do not change it.
     */
    private final DriverBase connection;
    private final TraceLogger logger;
    private long rowsFetched;
    private int batchDepth;
    private int pendingOps;
    private int transactionDepth;
    private int openCount;
    /**
     * Milliseconds since the epoch from System.currentTimeMillis(); stays 0 until the first
     * sessionOpened call.
     */
    private long lastAuthTime;

    public AbstractSession(Session parent) {
        this.connection = parent.getConfig();
        this.logger = parent.getTracer();
    }

    public DriverBase getConnection() {
        return connection;
    }

    public TraceLogger getLogger() {
        return logger;
    }

    public abstract void authenticate(Session context) throws AuthException;

    public abstract void logout(Session context) throws AuthException;

    /** Reads rows for a source that reads through its session; a source with readers of its own takes none. */
    public Result select(Session context, DataRequest request) throws AuthException {
        // Throws the 0A000 unsupported error whose text is message 9073 followed by SELECT.
        throw ExceptionFactory.unsupported("SELECT");
    }

    public abstract Result delete(Session context, DataRequest request) throws AuthException;

    public abstract Result update(Session context, DataRequest request) throws AuthException;

    public abstract Result insert(Session context, DataRequest request) throws AuthException;

    /** A session (re)authenticated with this delegate: the authentication time moves on. */
    public synchronized void sessionOpened(Session session) {
        lastAuthTime = System.currentTimeMillis();
    }

    public synchronized void sessionClosed(Session session) {
    }

    public synchronized long getLastAuthTime() {
        return lastAuthTime;
    }

    public synchronized void addRowsFetched(int rows) {
        // No range check: a negative count lowers the total, and the long sum keeps growing past
        // int range.
        rowsFetched += rows;
    }

    public synchronized long getRowsFetched() {
        return rowsFetched;
    }

    public synchronized void setRowsFetched(long rowsFetched) {
        this.rowsFetched = rowsFetched;
    }

    public synchronized void incrementBatchDepth() {
        batchDepth++;
    }

    public synchronized void decrementBatchDepth() {
        // No lower bound: a decrement at 0 gives -1, so each call must pair with an increment. The
        // pending-operation and transaction counters behave the same way.
        batchDepth--;
    }

    public synchronized void setBatchDepth(int batchDepth) {
        this.batchDepth = batchDepth;
    }

    public synchronized int getBatchDepth() {
        return batchDepth;
    }

    public synchronized void incrementPendingOps() {
        pendingOps++;
    }

    public synchronized void decrementPendingOps() {
        pendingOps--;
    }

    public synchronized void setPendingOps(int pendingOps) {
        this.pendingOps = pendingOps;
    }

    public synchronized int getPendingOps() {
        return pendingOps;
    }

    public synchronized void incrementTransactionDepth() {
        transactionDepth++;
    }

    public synchronized void decrementTransactionDepth() {
        transactionDepth--;
    }

    public synchronized void setTransactionDepth(int transactionDepth) {
        this.transactionDepth = transactionDepth;
    }

    public synchronized int getTransactionDepth() {
        return transactionDepth;
    }

    public synchronized void recordOutcome(boolean success) {
        openCount++;
    }

    public synchronized int getOpenCount() {
        return openCount;
    }

    public synchronized void setOpenCount(int openCount) {
        this.openCount = openCount;
    }
}
