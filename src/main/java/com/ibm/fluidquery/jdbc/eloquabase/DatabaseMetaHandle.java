package com.ibm.fluidquery.jdbc.eloquabase;

/** The catalog side of a java.sql.Connection. */
public interface DatabaseMetaHandle {
}
