package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.io.BatchError;
import com.ibm.fluidquery.eloquaphoenix.api.io.SqlStatement;
import com.ibm.fluidquery.eloquaphoenix.sql.EloquaSqlException;
import com.ibm.fluidquery.eloquaphoenix.sql.result.Packet;
import com.ibm.fluidquery.eloquaphoenix.sql.result.ResultContext;
import com.ibm.fluidquery.eloquaphoenix.sql.result.ResultPlan;
import com.ibm.fluidquery.eloquaphoenix.sql.types.EpochTimeValue;
import com.ibm.fluidquery.eloquaphoenix.sql.types.TimeValue;
import com.ibm.fluidquery.jdbc.eloquabase.BulkLoader;
import com.ibm.fluidquery.jdbc.eloquabase.ColumnInfo;
import com.ibm.fluidquery.jdbc.eloquabase.ColumnMetadata;
import com.ibm.fluidquery.jdbc.eloquabase.DataFactory;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaColumn;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaStatement;
import com.ibm.fluidquery.jdbc.eloquabase.ExceptionFactory;
import com.ibm.fluidquery.jdbc.eloquabase.Warnings;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The implementation connection as its column values see it: it is its own implConnection, gives
 * the calendar of its date and time values, and makes the columns of type codes 11 (date) and 12
 * (time), the codes DateTimeColumn and TimeColumn take in copyFrom. Its statements run in the SQL
 * engine session (session), and their rows come back as column values of these classes.
 */
public class EloquaConnection extends com.ibm.fluidquery.jdbc.eloquabase.EloquaConnection
    implements CalendarProvider, DataFactory {

    private final Calendar calendar = Calendar.getInstance();

    /** Turns the JDBC escapes of SQL text into the engine's SQL (Connection.nativeSQL). */
    public final SqlDialect dialect = new SqlDialect(this);

    public EloquaConnection(ExceptionFactory exceptions) {
        this.exceptions = exceptions;
        this.implConnection = this;
        this.dataFactory = this;
    }

    /**
     * The spy attributes a connection takes from its log configuration file: the one given, else
     * the default; null when that file does not exist or gives none.
     */
    public static String resolveLogConfigFile(String configFile, String defaultFile) {
        String file = configFile != null ? configFile : defaultFile;
        return file == null ? null : loadSpyAttributes(file, null);
    }

    /**
     * The spy attributes a log configuration file (a properties file) gives a database: its
     * "&lt;databaseName&gt;.SpyAttributes", else its "SpyAttributes"; null when the file cannot be
     * read or gives none.
     */
    public static String loadSpyAttributes(String logConfigFile, String databaseName) {
        Properties p = new Properties();
        try (Reader in = new FileReader(logConfigFile)) {
            p.load(in);
        } catch (IOException e) {
            return null;
        }
        String own = databaseName == null ? null : p.getProperty(databaseName + ".SpyAttributes");
        return own != null ? own : p.getProperty("SpyAttributes");
    }

    /** A login name as database names hold it: trimmed, in lower case. */
    public static String normalizeUserName(String userName) {
        return userName.trim().toLowerCase(Locale.ROOT);
    }

    /** The database name qualified by its user: "&lt;user&gt;.&lt;database&gt;", or the user alone without a database. */
    public static String qualifyDatabaseName(String shortDbName, String userName) {
        return shortDbName == null || shortDbName.isEmpty() ? userName : userName + "." + shortDbName;
    }

    @Override
    public Calendar getCalendar() {
        return calendar;
    }

    /** value is a java.sql.Date for 11 and a java.sql.Time for 12. */
    @Override
    public EloquaColumn create(int sqlType, ColumnInfo info, Object value) throws SQLException {
        long millis = ((java.util.Date) value).getTime();
        if (sqlType == 11) {
            DateTimeColumn c = new DateTimeColumn(new ColumnMetadata(this));
            c.setValue(new EpochTimeValue(Math.floorDiv(millis, 1000), 0));
            return c;
        } else if (sqlType == 12) {
            // TimeColumn counts the seconds from 1 January 1970 00:00 in this connection's calendar.
            calendar.clear();
            calendar.set(1970, 0, 1);
            millis -= calendar.getTimeInMillis();
            TimeColumn c = new TimeColumn(this, 0);
            c.setValue(new TimeValue((int) Math.floorDiv(millis, 1000),
                (int) Math.floorMod(millis, 1000) * 1000000));
            return c;
        }
        throw exceptions.createException(6024);
    }

    /** The parsed statement of the SQL text. */
    public SqlStatement prepare(String sql) throws SQLException {
        try {
            return session.prepare(sql);
        } catch (EloquaSqlException e) {
            throw translate(e);
        }
    }

    /** Runs the SELECT; its rows come as the column value of each column's type. */
    public EloquaResultSet executeQuery(EloquaStatement statement, SqlStatement sql, Object[] parameters, long maxRows)
            throws SQLException {
        try {
            ResultPlan plan = session.select(sql, parameters, maxRows);
            ColumnAccessor[] accessors = new ColumnAccessor[plan.types.length];
            ColumnInfo[] info = new ColumnInfo[plan.types.length];
            for (int i = 0; i < accessors.length; ++i) {
                accessors[i] = new ColumnAccessor(i + 1);
                accessors[i].column = newColumn(plan.types[i]);
                accessors[i].setter = (ValueSetter) accessors[i].column;
                info[i] = new ColumnInfo(plan.labels[i], plan.types[i]);
                if (plan.columns != null && plan.columns[i] >= 0) {
                    info[i].table = plan.table;
                    info[i].column = plan.columns[i];
                }
            }
            EloquaResultSet result = new EloquaResultSet(statement);
            result.columnInfo = info;
            result.initialize(plan, new ResultContext(maxRows), accessors);
            return result;
        } catch (EloquaSqlException e) {
            throw translate(e);
        } catch (AuthException e) {
            throw new SQLException(e.getMessage(), e.getState(), e.getErrorCode(), e);
        }
    }

    /**
     * Runs the INSERT, UPDATE or DELETE once for each array of parameter values; the rows each run
     * changed. The rows the service refused fail it with their errors (code, message, SQL state),
     * chained, as a BatchUpdateException with the counts when batch is set.
     */
    public int[] executeUpdate(SqlStatement sql, List<Object[]> runs, boolean batch) throws SQLException {
        int[] counts = new int[runs.size()];
        List<BatchError> errors;
        try {
            errors = session.update(sql, runs, counts).getErrors();
        } catch (EloquaSqlException e) {
            throw translate(e);
        } catch (AuthException e) {
            throw new SQLException(e.getMessage(), e.getState(), e.getErrorCode(), e);
        }
        SQLException first = null;
        for (BatchError e : errors) {
            SQLException x = batch ? new BatchUpdateException(e.getMessage(), e.getState(), e.getCode(), counts, null)
                    : new SQLException(e.getMessage(), e.getState(), e.getCode());
            if (first == null)
                first = x;
            else
                first.setNextException(x);
        }
        if (first != null)
            throw first;
        return counts;
    }

    /** The column value of a java.sql.Types code. */
    private EloquaColumn newColumn(int type) {
        ColumnMetadata meta = new ColumnMetadata(this);
        switch (type) {
        case Types.TIMESTAMP:
            return new TimestampColumn(meta, 3);
        case Types.INTEGER:
        case Types.BIGINT:
            return new IntegerColumn(meta);
        case Types.DECIMAL:
        case Types.DOUBLE:
            return new NumericColumn(meta, type);
        case Types.BOOLEAN:
            return new BitColumn(meta);
        default:
            return new StringColumn(meta);
        }
    }

    /** The engine runs in the driver and gives no warnings of its own besides a reply's rows. */
    public void collectWarnings(Warnings warnings) {
    }

    /** The error of a failed reply of the engine (status 2): the service's. */
    public SQLException errorFrom(Packet reply) {
        return new SQLException(reply.error.getMessage(), reply.error.getState(), reply.error.getErrorCode(), reply.error);
    }

    /** The engine's error as an SQLException with its code and the SQL state of its kind. */
    public SQLException translate(EloquaSqlException exception) {
        int code = exception.getErrorCode();
        String state = code == 4001 ? "42000" : code == 4003 ? "42S22" : code == 4005 ? "42S02" : code == 4002 ? "42000" : "HY000";
        return new SQLException(exception.getMessage(), state, code, exception);
    }

    /** A bulk load into the table on this connection: set its rows (and limits), then run it with load(). */
    public BulkLoader createBulkLoader(String table) {
        BulkInsertJob job = new BulkInsertJob(this);
        job.owner = new BulkLoader.Owner() {
            public String getTableName() { return table; }
            public ExceptionFactory getErrorFactory() { return getExceptionFactory(); }
        };
        return job;
    }
}
