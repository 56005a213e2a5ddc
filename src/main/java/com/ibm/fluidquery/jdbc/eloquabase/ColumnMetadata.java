package com.ibm.fluidquery.jdbc.eloquabase;

/** What a column value needs from its result: the connection that owns it. */
public class ColumnMetadata {

    public BaseConnection owner;

    public ColumnMetadata(BaseConnection owner) {
        this.owner = owner;
    }

    public ExceptionFactory getErrorHelper() {
        return owner.getExceptionFactory();
    }
}
