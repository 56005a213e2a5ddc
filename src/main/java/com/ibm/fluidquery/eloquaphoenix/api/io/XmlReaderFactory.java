package com.ibm.fluidquery.eloquaphoenix.api.io;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.AbstractResultReader;
import com.ibm.fluidquery.eloquaphoenix.api.ExceptionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.core.TraceLogger;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.DriverRegistry;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ForeignKeyDefinition;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.MetadataField;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.eloquaphoenix.api.query.Query;
import com.ibm.fluidquery.eloquaphoenix.api.query.QueryNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.QueryPlan;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;

/**
 * The base of a session: the driver it belongs to, the context it works within, its config
 * options and trace logger, and the operations a source implements for the SQL engine. It also
 * holds the shared StAX factory that response bodies are read with.
 */
public abstract class XmlReaderFactory {
    private static XMLInputFactory inputFactory;

    protected final DriverBase connection;
    protected final ExecutionContext provider;
    protected final DriverRegistry registry;
    protected ConnectionOptions configOptions;
    protected final TraceLogger logger;
    private ExceptionFactory exceptions;

    public XmlReaderFactory(DriverBase connection, ExecutionContext provider, DriverRegistry registry) {
        this.connection = connection;
        this.provider = provider;
        this.registry = registry;
        this.logger = new TraceLogger(Logger.getLogger("com.ibm.fluidquery." + connection.getDriverName()));
    }

    public static synchronized XMLInputFactory getInputFactory() {
        if (inputFactory == null)
            inputFactory = XMLInputFactory.newInstance();
        return inputFactory;
    }

    /** Made once, by createExceptionFactory. */
    public synchronized ExceptionFactory getExceptionFactory() {
        if (exceptions == null)
            exceptions = createExceptionFactory();
        return exceptions;
    }

    public TraceLogger getTracer() {
        return logger;
    }

    public ExecutionContext getExecutionContext() {
        return provider;
    }

    /** The context whose settings apply now; null when the session works within none. */
    public ExecutionContext getCurrentContext() {
        return provider;
    }

    /**
     * Joins the login fields into one credential text: an entry in single quotes is literal text,
     * any other names an option (alternatives split on '|', the first one set is used). The Eloqua
     * fields give the company, a backslash, the user, a colon and the password.
     */
    public String buildCredentials(String[] fieldNames) {
        StringBuilder sb = new StringBuilder();
        for (String field : fieldNames) {
            if (field.length() >= 2 && field.charAt(0) == '\'' && field.charAt(field.length() - 1) == '\'') {
                sb.append(field, 1, field.length() - 1);
                continue;
            }
            for (String name : field.split("\\|")) {
                String value = getSessionOptions().getString(name);
                if (value != null && !value.isEmpty()) {
                    sb.append(value);
                    break;
                }
            }
        }
        return sb.toString();
    }

    public abstract ExceptionFactory createExceptionFactory();

    public abstract DriverBase getConfig();

    public abstract ConnectionOptions getSessionOptions();

    public abstract void notifyOpen();

    public abstract void notifyClose();

    public abstract void connect() throws AuthException;

    public abstract void disconnect() throws AuthException;

    public abstract void addRowsFetched(int rowsFetched);

    public abstract void incrementBatchDepth();

    public abstract void decrementBatchDepth();

    public abstract void setBatchDepth(int batchDepth);

    public abstract void incrementPendingOps();

    public abstract void decrementPendingOps();

    public abstract void setPendingOps(int pendingOps);

    public abstract void incrementTransactionDepth();

    public abstract void decrementTransactionDepth();

    public abstract void setTransactionDepth(int transactionDepth);

    public abstract void recordOutcome(boolean success);

    public abstract int getOpenCount();

    public abstract void setOpenCount(int openCount);

    public abstract int getSuccessCount();

    public abstract int getFailureCount();

    public abstract long getRowsFetched();

    public abstract void setRowsFetched(long rowsFetched);

    public abstract int getBatchDepth();

    public abstract int getPendingOps();

    public abstract int getTransactionDepth();

    public abstract void applyWindow(Query q, int startRow, int rowCount);

    public abstract int getColumnSize(int column);

    public abstract RowSource openRowSource(RowSource.Kind operations) throws AuthException;

    public abstract String toNativeQuery(Query q) throws AuthException;

    public abstract RecordSet findRecords(TableMetadata tableRef, ColumnMetadata[] clauseColumns, Object[] equalityValues) throws AuthException;

    public abstract String getDescription();

    public abstract String getDefaultSchema();

    public abstract TableMetadata[] getTables() throws AuthException;

    public abstract void refreshTable(TableMetadata t) throws AuthException;

    public abstract int executeUpdate(SqlStatement sql) throws AuthException;

    public abstract long getRowCount(TableMetadata tableRef);

    public abstract HashMap<String, Integer> createTable(TableDefinition tableDef) throws AuthException;

    public abstract HashMap<String, Integer> dropTable(TableMetadata tableRef, boolean cascade) throws AuthException;

    public abstract HashMap<String, Integer> addColumn(TableMetadata tableRef, ColumnDefinition col, int key) throws AuthException;

    public abstract HashMap<String, Integer> dropColumn(MetadataField colRef) throws AuthException;

    public abstract HashMap<String, Integer> addForeignKey(TableMetadata tableRef, MetadataField forKey, ForeignKeyDefinition pkRef) throws AuthException;

    public abstract long getServerTime() throws AuthException;

    public abstract ResultCursor openCursor(TableMetadata tableRef, QueryPlan plan, long recordCount) throws AuthException;

    /** Opens the reader of a query, from the given row on; metadata asks only for the columns. */
    public abstract AbstractResultReader createReader(Query query, long offset, boolean metadata) throws AuthException;

    /** Runs a batch of row writes; gives the number of rows that succeeded. */
    public abstract int executeBatch(BatchRequest batch) throws AuthException;

    /** Whether the source can apply the condition itself. */
    public abstract boolean canPushDown(Query query, QueryNode condition);

    /** Whether the source can apply all the conditions together itself. */
    public abstract boolean canPush(Query query, QueryNode[] conditions);
}
