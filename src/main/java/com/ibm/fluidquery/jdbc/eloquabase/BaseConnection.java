package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquaphoenix.sql.SqlSession;

/**
 * The connection as the column values see it: its implementation connection, the factory of
 * its exceptions and the SQL engine session its statements run in.
 */
public class BaseConnection {

    public Object implConnection;

    public ExceptionFactory exceptions;

    public SqlSession session;

    public ExceptionFactory getExceptionFactory() {
        return exceptions;
    }
}
