package com.ibm.fluidquery.jdbc.eloquabase;

/**
 * The owner of the column values: mode 0 gives null at once for NULL LOB and XML reads, and
 * dataFactory makes a column of a type code for a value.
 */
public class EloquaConnection extends BaseConnection {

    public int mode;

    public DataFactory dataFactory;
}
