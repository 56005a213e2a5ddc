/*
 * Decides whether a URL belongs to a named driver, optionally collecting its properties into
 * props.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import java.sql.SQLException;

public interface BaseURLParser {

  public static String footprint = "$Revision: #1 $";

  public boolean acceptsUrl(String driverName, String url,
                            ConnectionProperties props) throws SQLException;

}
