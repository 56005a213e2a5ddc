package com.ibm.fluidquery.jdbcx.eloquabase;

import java.sql.PreparedStatement;

/** The wrapper of a PreparedStatement of a WrappedConnection (see WrappedConnection.handle). */
public interface PreparedHandle extends PreparedStatement {
}
