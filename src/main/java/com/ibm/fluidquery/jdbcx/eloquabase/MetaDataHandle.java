package com.ibm.fluidquery.jdbcx.eloquabase;

/** The wrapper of the DatabaseMetaData of a WrappedConnection. */
public interface MetaDataHandle {
}
