package com.ibm.fluidquery.jdbcx.eloquabase;

/** The wrapper of a PreparedStatement of a WrappedConnection. */
public interface PreparedHandle {
}
