package com.ibm.fluidquery.eloquaphoenix.api;

/**
 * The session pool of a driver: a Session acquires its authenticated delegate here and hands it
 * back on release.
 */
public abstract class AbstractSessionFactory {
    private final DriverBase driver;
    /** The debug snapshot count and id the sessions of this pool continue (Session.doExecute). */
    int snapshotCounter;
    String snapshotId;

    public AbstractSessionFactory(DriverBase driver) {
        this.driver = driver;
    }

    public DriverBase getDriver() {
        return driver;
    }

    protected abstract AbstractSession createSession(Session context);

    protected abstract void release(Session session);

    public AbstractSession acquire(Session context) {
        return createSession(context);
    }
}
