package com.ibm.fluidquery.jdbcx.eloquabase;

import com.ibm.fluidquery.jdbc.eloquabase.DriverConnection;
import com.ibm.fluidquery.jdbc.eloquabase.DriverRegistry;

import java.sql.SQLException;

/** Makes the physical connection of a data source, through its driver. */
public class ConnectionFactory {

  public static DriverConnection create(BaseDataSource ds) throws SQLException {
    return DriverRegistry.createConnection(ds.getDriverName());
  }
}
