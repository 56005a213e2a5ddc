package com.ibm.fluidquery.jdbc.eloquabase;

/** A {fn name(arguments)} escape: the function's id (see BaseSqlDialect) and its call text. */
public class ScalarFunction {
    private final int id;
    private final String sql;

    public ScalarFunction(int id, String sql) {
        this.id = id;
        this.sql = sql;
    }

    public int getId() {
        return id;
    }

    public String toSql() {
        return sql;
    }
}
