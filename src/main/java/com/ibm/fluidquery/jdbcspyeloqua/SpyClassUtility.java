package com.ibm.fluidquery.jdbcspyeloqua;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps JDBC objects so that each call is written to a spy logger: the call with its arguments,
 * then "OK" with the result, or the exception it threw. The statements, result sets and metadata
 * a wrapped object returns are wrapped in turn.
 */
public class SpyClassUtility {

  private static final Class<?>[] WRAPPED = { CallableStatement.class, PreparedStatement.class, Statement.class,
      ResultSet.class, DatabaseMetaData.class, Connection.class };
  private static final AtomicInteger ids = new AtomicInteger();

  public static Connection wrap(Connection connection, SpyLoggerForDriver logger) {
    return logger.isEnabled() ? (Connection) wrap(connection, Connection.class, logger) : connection;
  }

  private static Object wrap(Object target, Class<?> type, SpyLoggerForDriver logger) {
    String name = type.getSimpleName() + "[" + ids.incrementAndGet() + "]";
    return Proxy.newProxyInstance(SpyClassUtility.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
      if (method.getName().equals("toString") && args == null) {
        return name;
      }
      logger.println(name + "." + method.getName() + (args == null ? "()" : Arrays.deepToString(args).replaceFirst("^\\[(.*)\\]$", "($1)")));
      Object result;
      try {
        result = method.invoke(target, args);
      } catch (InvocationTargetException e) {
        logger.println("Exception: " + e.getCause());
        throw e.getCause();
      }
      for (Class<?> w : WRAPPED) {
        if (result != null && w.isAssignableFrom(method.getReturnType()) && w.isInstance(result)) {
          result = wrap(result, w, logger);
          break;
        }
      }
      logger.println("OK" + (method.getReturnType() == void.class ? "" : " (" + result + ")"));
      return result;
    });
  }
}
