package com.ibm.fluidquery.eloquaphoenix.api;

import com.ibm.fluidquery.eloquaphoenix.api.core.TraceLogger;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.DriverRegistry;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.MetadataFactory;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrField;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * The catalog of a connection: a subclass fills it from the driver's parameters and the
 * service, and answers the DatabaseMetaData terms and column sizes.
 */
public abstract class MetadataProviderBase {
    protected final DriverRegistry registry;
    private final DriverBase connection;
    private final ConnectionOptions properties;
    protected final TraceLogger log;
    private final ArrayList<TableCollection> catalogs = new ArrayList<>();

    public MetadataProviderBase(DriverRegistry registry, DriverBase connection, ConnectionOptions properties) {
        this.registry = registry;
        this.connection = connection;
        this.properties = properties;
        this.log = new TraceLogger(Logger.getLogger("com.ibm.fluidquery." + connection.getDriverName()));
    }

    protected abstract MetadataFactory newMetadataFactory();

    /** Builds the catalogs, reading from the service through the session. */
    protected abstract void populateMetadata(Session session);

    public DriverBase connection() {
        return connection;
    }

    public ConnectionOptions properties() {
        return properties;
    }

    protected void addTables(ArrayList<TableCollection> collections) {
        catalogs.addAll(collections);
    }

    public ArrayList<TableCollection> getTables() {
        return catalogs;
    }

    public abstract int getCatalogMode();

    public abstract String getSchemaTerm();

    public abstract String getCatalogTerm();

    public abstract String getProcedureTerm();

    public abstract Integer getColumnDisplaySize(int col);

    public abstract Integer getColumnPrecision(int col);

    /** The SQL type of column col of the table being described. */
    protected int getSqlType(int col) {
        return ((ZephyrField) registry.getMetadata().getColumn(col).getField()).getSqlType();
    }
}
