package com.ibm.fluidquery.jdbc.eloquabase;

/**
 * The connection as the column values see it: its implementation connection and the factory of
 * its exceptions.
 */
public class BaseConnection {

    public Object implConnection;

    public ExceptionFactory exceptions;

    public ExceptionFactory getExceptionFactory() {
        return exceptions;
    }
}
