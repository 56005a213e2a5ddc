package com.ibm.fluidquery.eloquaphoenix.sql;

/** An error of the SQL engine, with its code. */
public class EloquaSqlException extends RuntimeException {

    final int code;

    public EloquaSqlException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }
}
