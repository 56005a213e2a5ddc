package com.ibm.fluidquery.jdbc.eloquabase;

/** Options of a query a procedure or result handle runs. */
public interface QueryOptions {
}
