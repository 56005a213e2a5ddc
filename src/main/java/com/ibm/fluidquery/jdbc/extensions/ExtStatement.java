package com.ibm.fluidquery.jdbc.extensions;

import java.sql.SQLException;

/** The driver's own Statement settings: the size of the cache for long data values. */
public interface ExtStatement {

  void setLongDataCacheSize(int size) throws SQLException;

  int getLongDataCacheSize() throws SQLException;
}
