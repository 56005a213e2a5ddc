package com.ibm.fluidquery.eloquautil;

import java.util.ArrayList;
import java.util.List;

/**
 * The log of one connection: each line goes to every appender added.
 */
public class DriverLog {

  private final List<LogAppender> appenders = new ArrayList<>();

  public void addAppender(LogAppender appender) {
    appenders.add(appender);
  }

  public void log(String line) {
    for (LogAppender a : appenders) {
      a.append(line);
    }
  }
}
