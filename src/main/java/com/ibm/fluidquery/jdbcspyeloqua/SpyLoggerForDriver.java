package com.ibm.fluidquery.jdbcspyeloqua;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Where the spy writes the JDBC calls of a connection, from its SpyAttributes: log=System.out, or
 * log=(file)&lt;path&gt; to append to a file. Without a log option nothing is written.
 */
public class SpyLoggerForDriver {

  protected PrintWriter out;

  public void setOptions(Properties options) throws IOException {
    String log = options.getProperty("log");
    if (log == null) {
      return;
    }
    if (log.equalsIgnoreCase("System.out")) {
      out = new PrintWriter(System.out, true);
    } else if (log.regionMatches(true, 0, "(file)", 0, 6)) {
      out = new PrintWriter(new FileWriter(log.substring(6), true), true);
    }
  }

  public boolean isEnabled() {
    return out != null;
  }

  public synchronized void println(String line) {
    if (out != null) {
      out.println(line);
    }
  }
}
