package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquaphoenix.sql.SqlSession;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A bulk load of the rows of a RowSource into the owner's table through the connection's engine
 * session; executeBulk runs it and gives the rows loaded. The caller sets the source and: rowLimit
 * (the rows to load, 0 for all), errorLimit (the rows that may fail, -1 for any number), batchLimit
 * (the most rows of a batch, 0 for the engine's batch size), rowOffset (added to the row numbers in
 * errorRows), bulkOperation (null for INSERT), columnSpec ("(a, b)", the table's columns in source
 * order) and optionSpec (the rest of the BULK statement), and log (where failed rows are written).
 */
public abstract class BulkLoader {

    /** What a load is for: its table, and the factory of its errors. */
    public interface Owner {
        String getTableName();

        ExceptionFactory getErrorFactory();
    }

    protected final SqlSession session;
    public Owner owner;
    public RowSource rows;
    public long rowLimit, errorLimit, batchLimit, rowOffset;
    public String bulkOperation, columnSpec = "", optionSpec = "";
    public Writer log;
    /** The numbers of the rows that failed, counted from 1 (plus rowOffset). */
    public final List<Long> errorRows = new ArrayList<>();
    public final Warnings warnings = new Warnings();
    protected String tableName;
    protected long rowsLoaded, rowNumber, errorCount;

    protected BulkLoader(SqlSession session) {
        this.session = session;
    }

    protected abstract long executeBulk() throws SQLException;

    /** Runs the load and gives the rows loaded. */
    public long load() throws SQLException {
        return executeBulk();
    }

    /** Writes the message, then the error if one is given, to the log. */
    protected void logMessage(String message, SQLException error) throws SQLException {
        if (log != null) {
            try {
                log.write(message);
            } catch (IOException x) {
                throw owner.getErrorFactory().wrap(x);
            }
        }
        if (error != null)
            logError(error);
    }

    protected void logError(SQLException error) throws SQLException {
        logMessage("Error code=" + error.getErrorCode() + "\r\nSQL state=" + error.getSQLState() + "\r\nMessage="
                + error.getMessage() + "\r\n", null);
    }
}
