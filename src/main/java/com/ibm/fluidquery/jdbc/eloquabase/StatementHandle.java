package com.ibm.fluidquery.jdbc.eloquabase;

/** A statement of a DriverConnection. */
public interface StatementHandle {
}
