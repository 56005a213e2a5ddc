package com.ibm.fluidquery.jdbcx.eloquabase;

/** The wrapper of a CallableStatement of a WrappedConnection. */
public interface CallableHandle {
}
