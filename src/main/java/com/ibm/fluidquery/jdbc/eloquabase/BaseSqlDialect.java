package com.ibm.fluidquery.jdbc.eloquabase;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A driver's SQL dialect: the JDBC escapes of SQL text ({call p(args)}, {d '...'}, {t '...'},
 * {ts '...'}, {fn name(args)}) become the text its translate methods give. Escapes are replaced
 * innermost first; the type ids of the literals are TIME 8193, DATE 8194 and TIMESTAMP 8195, the
 * ids of the functions CURDATE 16, CURTIME 17 and NOW 18 (any other function has id 0).
 */
public abstract class BaseSqlDialect {

    private static final Pattern ESCAPE = Pattern.compile("\\{\\s*(call|ts|t|d|fn)\\s+([^{}]*?)\\s*\\}", Pattern.CASE_INSENSITIVE);
    private static final Pattern CALL = Pattern.compile("([^(\\s]+)\\s*(?:\\((.*)\\))?", Pattern.DOTALL);
    private static final String[] FUNCTIONS = { "CURDATE", "CURTIME", "NOW" };

    public abstract int getScale(int i);

    public abstract String translateProcedureCall(ProcedureCall proc);

    public abstract String translateDateTimeLiteral(DateTimeLiteral dv);

    public abstract String translateFunction(ScalarFunction function) throws SQLException;

    public abstract String translateNativeDdl(NativeDdl query) throws SQLException;

    public abstract String translateQuery(SelectQuery query) throws SQLException;

    /** The SQL text with each JDBC escape replaced by this dialect's text for it. */
    public String translateEscapes(String sql) throws SQLException {
        for (Matcher m = ESCAPE.matcher(sql); m.find(); m = ESCAPE.matcher(sql)) {
            String kind = m.group(1).toLowerCase();
            String body = m.group(2);
            String text;
            if (kind.equals("call") || kind.equals("fn")) {
                Matcher call = CALL.matcher(body);
                call.matches();
                String name = call.group(1);
                String args = call.group(2) == null ? "" : call.group(2);
                if (kind.equals("call")) {
                    text = translateProcedureCall(new ProcedureCall(name, args));
                } else {
                    int id = Arrays.asList(FUNCTIONS).indexOf(name.toUpperCase());
                    text = translateFunction(new ScalarFunction(id < 0 ? 0 : 16 + id, name + '(' + args + ')'));
                }
            } else {
                String value = body.substring(body.indexOf('\'') + 1, body.lastIndexOf('\''));
                text = translateDateTimeLiteral(new DateTimeLiteral(kind.equals("t") ? 8193 : kind.equals("d") ? 8194 : 8195, value));
            }
            sql = sql.substring(0, m.start()) + text + sql.substring(m.end());
        }
        return sql;
    }
}
