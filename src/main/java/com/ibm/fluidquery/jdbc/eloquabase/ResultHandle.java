package com.ibm.fluidquery.jdbc.eloquabase;

/** The result of a StatementHandle. */
public interface ResultHandle {
}
