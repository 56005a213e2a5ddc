package com.ibm.fluidquery.jdbcx.eloquabase;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.SQLException;

/**
 * Calls into the optional spy logger of a data source (com.ibm.fluidquery.jdbcspyeloqua.SpyLoggerForDataSource)
 * by reflection: without the spy classes there is no logger, and nothing is logged.
 */
class BaseLog {

  /** A spy logger writing to the log target, or null when the spy classes are not there. */
  static Object GetSpyLoggerForDataSource(Object dataSource, PrintWriter logTarget) {
    try {
      Class<?> c = Class.forName("com.ibm.fluidquery.jdbcspyeloqua.SpyLoggerForDataSource");
      return c.getConstructor(Object.class, PrintWriter.class).newInstance(dataSource, logTarget);
    } catch (Exception e) {
      return null;
    }
  }

  static void Println(Object spyLogger, String line) {
    invoke(spyLogger, "println", String.class, line);
  }

  /** The exception as the spy logger logs and returns it. */
  static SQLException GetSqlException(Object spyLogger, SQLException e) {
    Object logged = invoke(spyLogger, "logSqlException", SQLException.class, e);
    return logged instanceof SQLException ? (SQLException) logged : e;
  }

  private static Object invoke(Object spyLogger, String name, Class<?> type, Object arg) {
    try {
      Method m = spyLogger.getClass().getMethod(name, type);
      return m.invoke(spyLogger, arg);
    } catch (Exception e) {
      return null;
    }
  }
}
