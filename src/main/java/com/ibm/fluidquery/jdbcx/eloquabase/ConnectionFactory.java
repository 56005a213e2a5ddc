package com.ibm.fluidquery.jdbcx.eloquabase;

import com.ibm.fluidquery.jdbc.eloquabase.DriverConnection;
import com.ibm.fluidquery.jdbc.eloquabase.DriverRegistry;

import java.sql.SQLException;

/**
 * Makes the physical connection of a data source, through its driver: the driver named N is the
 * class com.ibm.fluidquery.jdbc.&lt;n&gt;.&lt;N&gt;Driver, which registers itself when loaded.
 */
public class ConnectionFactory {

  public static DriverConnection create(BaseDataSource ds) throws SQLException {
    String name = ds.getDriverName();
    try {
      Class.forName("com.ibm.fluidquery.jdbc." + name.toLowerCase() + "." + name + "Driver");
    } catch (ClassNotFoundException e) {
      throw new SQLException("No driver " + name + ": " + e, "08001", e);
    }
    return DriverRegistry.createConnection(name);
  }
}
