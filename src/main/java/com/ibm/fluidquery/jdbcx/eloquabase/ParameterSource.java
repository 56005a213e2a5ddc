package com.ibm.fluidquery.jdbcx.eloquabase;

/** The parameters a WrappedConnection is built from. */
public interface ParameterSource {
}
