package com.ibm.fluidquery.eloquaphoenix.sql;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.fluidquery.eloquaphoenix.api.AbstractResultReader;
import com.ibm.fluidquery.eloquaphoenix.api.AbstractSessionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.PageWindow;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.TableCollection;
import com.ibm.fluidquery.eloquaphoenix.api.io.BatchError;
import com.ibm.fluidquery.eloquaphoenix.api.io.BatchRequest;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestEvent;
import com.ibm.fluidquery.eloquaphoenix.api.io.SqlStatement;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.parser.SqlParser;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.eloquaphoenix.api.query.AndNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.Comparison;
import com.ibm.fluidquery.eloquaphoenix.api.query.EmptyNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.NotNullNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.NullNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.OrNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.Query;
import com.ibm.fluidquery.eloquaphoenix.api.query.QueryNode;
import com.ibm.fluidquery.eloquaphoenix.api.type.DateTimeValue;
import com.ibm.fluidquery.eloquaphoenix.api.type.TypeUtils;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrField;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ZephyrDataType;
import com.ibm.fluidquery.eloquaphoenix.sql.error.Errors;
import com.ibm.fluidquery.eloquaphoenix.sql.result.Packet;
import com.ibm.fluidquery.eloquaphoenix.sql.result.ResultMetadata;
import com.ibm.fluidquery.eloquaphoenix.sql.result.ResultPlan;
import com.ibm.fluidquery.eloquaphoenix.sql.types.DataType;
import com.ibm.fluidquery.eloquaphoenix.sql.types.EpochTimeValue;

/**
 * The SQL engine of one connection: runs a SELECT on one table of the catalog through a session
 * the driver makes for the statement. The top-level AND terms of the WHERE that the session can
 * apply are handed to it as the query's condition; the whole WHERE is still applied here unless
 * the session says it applies all of it (canPush), and then the row limit and COUNT(*) go to the
 * session too. Rows are then ordered (NULL before any value) and limited here.
 */
public class SqlSession {

    /** The java.sql.Types code of each DataType's values. */
    private static final int[] TYPES = { Types.BOOLEAN, Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.DOUBLE,
            Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR };

    private final DriverBase driver;
    private final ConnectionOptions options;
    private final TableCollection catalog;
    private final AbstractSessionFactory pool;
    private long position = -1;
    /** The BULK statements of the open bulk jobs, by job. */
    private final Map<Long, SqlStatement> jobs = new HashMap<>();
    private long lastJob;
    /** The most rows a bulk job writes in one batch. */
    private static final int BULK_BATCH_SIZE = 1000;
    /** The REST exchanges of this connection's statements (option recordrestevents). */
    private final List<RequestEvent> events = new ArrayList<>();
    private static final String[] EVENT_COLUMNS = { "SEQUENCE", "LABEL", "METHOD", "URI", "STATUS", "ELAPSED", "OFFSET",
            "LIMIT", "BATCH", "CONTENT_TYPE", "ENCODING", "ROW_COUNT", "ERROR" };
    private static final int[] EVENT_TYPES = { Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER,
            Types.BIGINT, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR };

    public SqlSession(DriverBase driver, ConnectionOptions options, TableCollection catalog, AbstractSessionFactory pool) {
        this.driver = driver;
        this.options = options;
        this.catalog = catalog;
        this.pool = pool;
    }

    /** The row a result that keeps its position stood on when it closed. */
    public long getPosition() {
        return position;
    }

    public void restore(long position) {
        this.position = position;
    }

    /** The statement of the SQL text; a BULK statement comes only with a bulk job (send). */
    public SqlStatement prepare(String sql) {
        SqlStatement statement = SqlParser.parse(sql);
        if (statement.kind == SqlStatement.BULK)
            throw Errors.newException(4006, sql);
        return statement;
    }

    /** Runs the SELECT with these parameter values; maxRows caps the rows (0: no cap). */
    public ResultPlan select(SqlStatement s, Object[] parameters, long maxRows) {
        if ("INFORMATION_SCHEMA".equalsIgnoreCase(s.schema) && "SYSTEM_REST_EVENTS".equalsIgnoreCase(s.table))
            return selectEvents(s, parameters, maxRows);
        TableMetadata table = table(s.table);
        List<Expr> items = new ArrayList<>(s.columns);
        if (items.isEmpty() && !s.countAll)
            for (ColumnMetadata c : table.getColumns())
                items.add(new ColumnExpr(field(c).getName()));
        // The query reads the columns that the items, the condition and the order name.
        List<String> refs = new ArrayList<>();
        List<Expr> all = new ArrayList<>(items);
        all.addAll(s.orderBy);
        if (s.condition != null)
            all.add(s.condition);
        for (Expr e : all)
            columnNames(e, refs);
        Query query = new Query(table);
        List<String> names = new ArrayList<>();
        for (String ref : refs) {
            ColumnMetadata c = column(table, ref);
            if (!names.contains(field(c).getName())) {
                names.add(field(c).getName());
                query.addColumn(c);
            }
        }
        ConfigLoader config = new ConfigLoader(s.sql, names, parameters);
        for (Expr e : all)
            e.bind(config, null);
        long limit = limit(s, maxRows);

        s.sessionPool = pool;
        s.config = config;
        Session session = driver.createSession(s, options, options, null);
        session.authenticate();
        List<Object[]> rows = new ArrayList<>();
        try {
            List<Expr> conjuncts = new ArrayList<>();
            flatten(s.condition, Expr.AND, conjuncts);
            List<QueryNode> pushed = new ArrayList<>();
            for (Expr conjunct : conjuncts) {
                QueryNode node = toNode(conjunct, table, config);
                if (node == null)
                    continue;
                pushed.add(node);
                if (!session.canPushDown(query, group(pushed, true)))
                    pushed.remove(pushed.size() - 1);
            }
            if (!pushed.isEmpty())
                query.setCondition(group(pushed, true));
            boolean exact = pushed.size() == conjuncts.size() && session.canPush(query, pushed.toArray(new QueryNode[0]));
            Expr local = exact ? null : s.condition;
            if (s.countAll && exact && query.getColumnCount() == 0)
                query.projection = "COUNT(*)";
            else if (exact && s.orderBy.isEmpty() && limit > 0)
                query.setWindow(new PageWindow(0, (int) Math.min(limit, Integer.MAX_VALUE)));

            AbstractResultReader reader = session.createReader(query, 0, false);
            try {
                long count = 0;
                if (query.projection != null)
                    count = reader.next() ? ((Number) reader.getTotalCount(0, DataType.BIGINT)).longValue() : 0;
                else
                    while (reader.next()) {
                        Object[] row = new Object[names.size()];
                        for (int i = 0; i < row.length; ++i)
                            row[i] = toEngineValue(reader.getValue(i));
                        config.setRow(row);
                        if (local != null && !Boolean.TRUE.equals(Expr.truth(local.getValue(config))))
                            continue;
                        if (s.countAll) {
                            ++count;
                            continue;
                        }
                        rows.add(project(s, items, config));
                        if (s.orderBy.isEmpty() && limit >= 0 && rows.size() >= limit)
                            break;
                    }
                if (s.countAll)
                    rows.add(new Object[] { count });
            } finally {
                reader.close();
            }
        } finally {
            if (session.getRecordedEvents() != null)
                events.addAll(session.getRecordedEvents());
            session.release();
        }
        rows = order(s, items.size(), rows, limit);

        String[] labels = new String[s.countAll ? 1 : items.size()];
        int[] types = new int[labels.length];
        int[] columns = new int[labels.length];
        if (s.countAll) {
            labels[0] = "COUNT(*)";
            types[0] = Types.BIGINT;
            columns[0] = -1;
        }
        for (int i = 0; i < items.size(); ++i) {
            Expr item = items.get(i);
            ColumnMetadata c = item instanceof ColumnExpr ? table.findColumn(((ColumnExpr) item).name) : null;
            labels[i] = c != null ? field(c).getName() : item.describe();
            types[i] = c != null ? field(c).getDataType().getSqlType() : item.dataType == null ? Types.VARCHAR : TYPES[item.dataType.ordinal()];
            columns[i] = Arrays.asList(table.getColumns()).indexOf(c);
        }
        for (Object[] row : rows)
            for (int i = 0; i < types.length; ++i)
                if (types[i] == Types.TIMESTAMP && row[i] instanceof java.util.Date) {
                    long millis = ((java.util.Date) row[i]).getTime();
                    row[i] = new EpochTimeValue(Math.floorDiv(millis, 1000), row[i] instanceof Timestamp
                            ? ((Timestamp) row[i]).getNanos() : (int) Math.floorMod(millis, 1000) * 1000000);
                }
        ResultPlan plan = new ResultPlan(rows, labels, types);
        plan.table = table;
        plan.columns = columns;
        return plan;
    }

    /**
     * Runs an INSERT, UPDATE or DELETE once for each array of parameter values, all in one batch
     * of EloquaTable.executeBatch: an INSERT writes one row, an UPDATE or DELETE each row a SELECT
     * with its WHERE reads, by its key. counts gets the rows of each run (Statement.EXECUTE_FAILED
     * for a run with a row the service refused); the batch's errors are the refused rows.
     */
    public BatchRequest update(SqlStatement s, List<Object[]> runs, int[] counts) {
        TableMetadata table = table(s.table);
        ColumnMetadata key = key(table);
        boolean insert = s.kind == SqlStatement.INSERT;
        List<ColumnMetadata> columns = new ArrayList<>();
        if (!insert)
            columns.add(key);
        if (s.kind != SqlStatement.DELETE)
            columns.addAll(columns(s, table));
        // An insert writes the new key into the key column.
        if (!columns.contains(key))
            columns.add(key);
        SqlStatement keys = new SqlStatement();
        keys.kind = SqlStatement.SELECT;
        keys.sql = s.sql;
        keys.table = s.table;
        keys.condition = s.condition;
        keys.columns.add(new ColumnExpr(field(key).getName()));
        List<Object[]> rows = new ArrayList<>();
        List<Integer> runOf = new ArrayList<>();
        for (int r = 0; r < runs.size(); ++r) {
            ConfigLoader config = new ConfigLoader(s.sql, List.of(), runs.get(r));
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < s.values.size(); ++i) {
                s.values.get(i).bind(config, null);
                int at = insert ? i : i + 1;
                values[at] = columnValue(columns.get(at), s.values.get(i).getValue(config), config);
            }
            List<Object[]> matches = insert ? List.<Object[]>of(new Object[1]) : select(keys, runs.get(r), 0).rows;
            for (Object[] match : matches) {
                Object[] row = values.clone();
                if (!insert)
                    row[0] = match[0];
                rows.add(row);
                runOf.add(r);
            }
            counts[r] = matches.size();
        }
        BatchRequest batch = write(s, table, columns, rows, insert ? 1 : s.kind == SqlStatement.DELETE ? 2 : 3);
        for (BatchError e : batch.getErrors())
            counts[runOf.get(e.getRow())] = java.sql.Statement.EXECUTE_FAILED;
        return batch;
    }

    /**
     * Runs a request of a bulk job (see Packet). BULK INSERT|UPDATE|DELETE table [(columns)] opens
     * a job over those columns (all the table's when none are listed; the key column is added when
     * missing); each batch of rows is written at once in one EloquaTable.executeBatch, so ending a
     * job has nothing left to write or report, and closing it forgets it. A failure of the service
     * is a reply of status 2; the engine's own errors are thrown.
     */
    public Packet send(Packet request) {
        Packet reply = new Packet(request.kind);
        SqlStatement s = request.kind == Packet.SQL ? SqlParser.parse(request.sql) : jobs.get(request.resultId);
        if (s.kind != SqlStatement.BULK)
            throw Errors.newException(4006, request.sql);
        int operation = List.of("INSERT", "DELETE", "UPDATE").indexOf(s.operation) + 1;
        if (operation == 0)
            throw Errors.newException(4006, s.sql);
        TableMetadata table = table(s.table);
        List<ColumnMetadata> columns = columns(s, table);
        int given = columns.size();
        try {
            if (request.kind == Packet.SQL) {
                ZephyrDataType[] types = new ZephyrDataType[given];
                for (int i = 0; i < given; ++i)
                    types[i] = field(columns.get(i)).getDataType();
                reply.metadata = new ResultMetadata(types);
                jobs.put(reply.resultId = ++lastJob, s);
                reply.addRow(new Object[] { String.valueOf(lastJob), BULK_BATCH_SIZE });
            } else if (request.kind == Packet.BULK_DATA) {
                if (!columns.contains(key(table)))
                    columns.add(key(table));
                List<Object[]> rows = new ArrayList<>();
                for (Object[] values : request.rows) {
                    Object[] row = new Object[columns.size()];
                    for (int i = 0; i < given; ++i) {
                        Object value = values[i];
                        if (value instanceof EpochTimeValue) {
                            value = new Timestamp(((EpochTimeValue) value).getEpochSeconds() * 1000);
                            ((Timestamp) value).setNanos(((EpochTimeValue) values[i]).getNanos());
                        }
                        row[i] = columnValue(columns.get(i), value, null);
                    }
                    rows.add(row);
                }
                for (BatchError e : write(s, table, columns, rows, operation).getErrors())
                    reply.addRow(new Object[] { e.getRow(), e.getCode(), e.getMessage(), e.getState() });
            } else if (request.kind == Packet.BULK_CLOSE)
                jobs.remove(request.resultId);
        } catch (AuthException e) {
            reply.status = 2;
            reply.error = e;
        }
        return reply;
    }

    /** Writes the rows in one batch of a session made for the statement (1 insert, 2 delete, 3 update). */
    private BatchRequest write(SqlStatement s, TableMetadata table, List<ColumnMetadata> columns, List<Object[]> rows, int operation) {
        BatchRequest batch = new BatchRequest(s, table, columns.toArray(new ColumnMetadata[0]),
                new int[] { columns.indexOf(key(table)) }, rows.toArray(new Object[0][]), operation);
        if (rows.isEmpty())
            return batch;
        s.sessionPool = pool;
        s.config = new ConfigLoader(s.sql, List.of(), null);
        Session session = driver.createSession(s, options, options, null);
        session.authenticate();
        try {
            session.executeBatch(batch);
        } finally {
            session.release();
        }
        return batch;
    }

    private TableMetadata table(String name) {
        TableMetadata table = catalog.findTable(name);
        if (table == null)
            throw Errors.newException(4005, name);
        return table;
    }

    /** The columns the statement names, all the table's when it names none. */
    private static List<ColumnMetadata> columns(SqlStatement s, TableMetadata table) {
        List<ColumnMetadata> columns = new ArrayList<>();
        for (Expr e : s.columns)
            columns.add(column(table, ((ColumnExpr) e).name));
        if (columns.isEmpty())
            columns.addAll(Arrays.asList(table.getColumns()));
        return columns;
    }

    private static ColumnMetadata column(TableMetadata table, String name) {
        ColumnMetadata c = table.findColumn(name);
        if (c == null)
            throw Errors.newException(4003, name);
        return c;
    }

    /** The table's key column, which names a row to the service. */
    private static ColumnMetadata key(TableMetadata table) {
        for (ColumnMetadata c : table.getColumns())
            if (field(c).getKeyPosition() == 0)
                return c;
        return null;
    }

    /** The value as the column's kind, as the session takes it (datetimes as DateTimeValue). */
    private static Object columnValue(ColumnMetadata column, Object value, ConfigLoader config) {
        int type = field(column).getDataType().getSqlType();
        DataType kind = type == Types.TIMESTAMP ? DataType.TIMESTAMP : type == Types.BIGINT ? DataType.BIGINT
                : type == Types.INTEGER ? DataType.INTEGER : type == Types.DECIMAL ? DataType.DECIMAL
                : type == Types.BOOLEAN ? DataType.BOOLEAN : DataType.VARCHAR;
        value = kind.convert(config, value);
        return value instanceof java.util.Date ? TypeUtils.toObject(((java.util.Date) value).getTime()) : value;
    }

    /**
     * A SELECT of INFORMATION_SCHEMA.SYSTEM_REST_EVENTS: one row per recorded exchange, numbered
     * from 1 in SEQUENCE; WHERE, ORDER BY and the row limit apply here.
     */
    private ResultPlan selectEvents(SqlStatement s, Object[] parameters, long maxRows) {
        List<Expr> items = new ArrayList<>(s.columns);
        if (items.isEmpty())
            for (String name : EVENT_COLUMNS)
                items.add(new ColumnExpr(name));
        List<Expr> all = new ArrayList<>(items);
        all.addAll(s.orderBy);
        if (s.condition != null)
            all.add(s.condition);
        ConfigLoader config = new ConfigLoader(s.sql, Arrays.asList(EVENT_COLUMNS), parameters);
        for (Expr e : all)
            e.bind(config, null);
        List<Object[]> rows = new ArrayList<>();
        for (int n = 0; n < events.size(); ++n) {
            config.setRow(events.get(n).toRow(n + 1));
            if (s.condition != null && !Boolean.TRUE.equals(Expr.truth(s.condition.getValue(config))))
                continue;
            rows.add(project(s, items, config));
        }
        rows = order(s, items.size(), rows, limit(s, maxRows));
        String[] labels = new String[items.size()];
        int[] types = new int[labels.length];
        for (int i = 0; i < labels.length; ++i) {
            Expr item = items.get(i);
            int c = item instanceof ColumnExpr ? Arrays.asList(EVENT_COLUMNS).indexOf(((ColumnExpr) item).name.toUpperCase()) : -1;
            labels[i] = c >= 0 ? EVENT_COLUMNS[c] : item.describe();
            types[i] = c >= 0 ? EVENT_TYPES[c] : item.dataType == null ? Types.VARCHAR : TYPES[item.dataType.ordinal()];
        }
        return new ResultPlan(rows, labels, types);
    }

    /** The statement's row limit, capped by maxRows (0: no cap). */
    private static long limit(SqlStatement s, long maxRows) {
        return maxRows > 0 && (s.limit < 0 || maxRows < s.limit) ? maxRows : s.limit;
    }

    /** The values of the items and then of the ORDER BY terms on the current row. */
    private static Object[] project(SqlStatement s, List<Expr> items, ConfigLoader config) {
        Object[] out = new Object[items.size() + s.orderBy.size()];
        for (int i = 0; i < out.length; ++i)
            out[i] = (i < items.size() ? items.get(i) : s.orderBy.get(i - items.size())).getValue(config);
        return out;
    }

    /** The rows ordered by their ORDER BY values after the width items' (NULL first), up to limit of them. */
    private static List<Object[]> order(SqlStatement s, int width, List<Object[]> rows, long limit) {
        rows.sort((a, b) -> {
            for (int i = 0; i < s.orderBy.size(); ++i) {
                Object x = a[width + i], y = b[width + i];
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : DataType.compare(x, y);
                if (c != 0)
                    return s.descending.get(i) ? -c : c;
            }
            return 0;
        });
        return limit >= 0 && rows.size() > limit ? new ArrayList<>(rows.subList(0, (int) limit)) : rows;
    }

    private static ZephyrField field(ColumnMetadata column) {
        return (ZephyrField) column.getField();
    }

    /** Adds the names of the columns the expression reads. */
    private static void columnNames(Expr e, List<String> names) {
        if (e instanceof ColumnExpr)
            names.add(((ColumnExpr) e).name);
        for (Expr arg : e.arguments)
            columnNames(arg, names);
    }

    /** A value a reader gives as the engine holds it: dates as Timestamp. */
    private static Object toEngineValue(Object value) {
        if (!(value instanceof DateTimeValue))
            return value;
        Timestamp t = new Timestamp(((DateTimeValue) value).getSeconds() * 1000);
        t.setNanos(((DateTimeValue) value).getNanos());
        return t;
    }

    /** Adds the terms of e joined by the logical operator op (AND or OR), at any depth. */
    private static void flatten(Expr e, int op, List<Expr> terms) {
        if (e instanceof LogicalExpr && e.opcode == op) {
            flatten(e.arguments[0], op, terms);
            flatten(e.arguments[1], op, terms);
        } else if (e != null)
            terms.add(e);
    }

    private static QueryNode group(List<QueryNode> nodes, boolean and) {
        QueryNode[] operands = nodes.toArray(new QueryNode[0]);
        return operands.length == 1 ? operands[0] : and ? new AndNode(operands) : new OrNode(operands);
    }

    /**
     * The condition as a query tree: AND and OR groups of comparisons of a column with a value or
     * parameter, and NULL tests of a column; null for any other condition. Values are given as
     * the column's kind (datetimes as DateTimeValue).
     */
    private static QueryNode toNode(Expr e, TableMetadata table, ConfigLoader config) {
        if (e instanceof LogicalExpr && e.opcode != Expr.NOT) {
            List<Expr> terms = new ArrayList<>();
            flatten(e, e.opcode, terms);
            List<QueryNode> nodes = new ArrayList<>();
            for (Expr term : terms) {
                QueryNode node = toNode(term, table, config);
                if (node == null)
                    return null;
                nodes.add(node);
            }
            return group(nodes, e.opcode == Expr.AND);
        }
        if (!(e.getOperand() instanceof ColumnExpr))
            return null;
        ColumnMetadata column = table.findColumn(((ColumnExpr) e.getOperand()).name);
        if (e instanceof NullTestExpr)
            return e.opcode == Expr.IS_NULL ? new NullNode(new EmptyNode(column)) : new NotNullNode(new EmptyNode(column));
        if (!(e instanceof CompareExpr) || !(e.arguments[1] instanceof LiteralExpr || e.arguments[1] instanceof ParamExpr))
            return null;
        Object value = e.arguments[1].getValue(config);
        if (e.opcode != Expr.LIKE) {
            try {
                value = columnValue(column, value, config);
            } catch (EloquaSqlException notOfTheKind) {
                return null;
            }
        }
        return new Comparison(e.opcode, new EmptyNode(column), value);
    }
}
