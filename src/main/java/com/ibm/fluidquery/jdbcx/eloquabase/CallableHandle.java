package com.ibm.fluidquery.jdbcx.eloquabase;

import java.sql.CallableStatement;

/** The wrapper of a CallableStatement of a WrappedConnection (see WrappedConnection.handle). */
public interface CallableHandle extends CallableStatement, PreparedHandle {
}
