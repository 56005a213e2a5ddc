package com.ibm.fluidquery.eloquaphoenix.api;

import com.ibm.fluidquery.eloquaphoenix.api.io.ExecutionContext;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.DriverRegistry;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.eloquaphoenix.jdbc.EloquaConnection;
import com.ibm.fluidquery.eloquaphoenix.sql.ConfigLoader;
import com.ibm.fluidquery.eloquaphoenix.sql.SqlSession;

/**
 * The engine side of a JDBC connection to one service: open() takes a pooled, authenticated
 * session from the REST driver, builds the catalog through the driver's metadata provider and
 * starts the SQL engine session statements run in; close() releases the REST session. A subclass per service names it and its column types.
 */
public abstract class ImplConnection extends EloquaConnection implements ExecutionContext {

    private AbstractSessionFactory pool;
    private Session restSession;
    private TableCollection catalog;
    private MetadataProviderBase provider;

    protected ImplConnection() {
        super(null);
    }

    public abstract String getServiceName() throws AuthException;

    public abstract String getServiceFullName() throws AuthException;

    /** The name of the column type of that SQL type code. */
    public abstract String getTypeName(int dataType);

    /**
     * Signs in with the session options (a refusal throws the AuthException) and reads the
     * catalog with the driver configuration options.
     */
    public void open(DriverBase driver, ConnectionOptions sessionOptions, ConnectionOptions configOptions) throws AuthException {
        pool = driver.createSessionFactory();
        restSession = driver.createSession(this, sessionOptions, sessionOptions, null);
        restSession.authenticate();
        provider = driver.createMetadataProvider(new DriverRegistry(), configOptions);
        provider.populateMetadata(restSession);
        catalog = provider.getTables().get(0);
        session = new SqlSession(driver, sessionOptions, catalog, pool);
    }

    public void close() throws AuthException {
        if (restSession != null) {
            restSession.release();
            restSession = null;
        }
    }

    public Session getSession() {
        return restSession;
    }

    /** The tables of the connection, or null before open. */
    public TableCollection getCatalog() {
        return catalog;
    }

    /** The metadata provider that built the catalog, or null before open. */
    public MetadataProviderBase getProvider() {
        return provider;
    }

    /** The provider's display size, or precision, of the table's column at that index; null where it gives none. */
    public synchronized Integer getColumnSize(TableMetadata table, int col, boolean precision) {
        provider.registry.setMetadata(table);
        return precision ? provider.getColumnPrecision(col) : provider.getColumnDisplaySize(col);
    }

    @Override
    public AbstractSessionFactory getSessionPool() {
        return pool;
    }

    @Override
    public ConfigLoader getCurrentStatement() {
        return null;
    }

    @Override
    public SessionSettings getSettings() {
        return null;
    }
}
