package com.ibm.fluidquery.jdbc.eloquabase;

/** A column of a TableHandle. */
public interface ColumnHandle {
}
