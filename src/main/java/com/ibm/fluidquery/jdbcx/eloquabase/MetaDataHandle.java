package com.ibm.fluidquery.jdbcx.eloquabase;

import java.sql.DatabaseMetaData;

/** The wrapper of the DatabaseMetaData of a WrappedConnection (see WrappedConnection.handle). */
public interface MetaDataHandle extends DatabaseMetaData {
}
