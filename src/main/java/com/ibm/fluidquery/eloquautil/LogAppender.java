package com.ibm.fluidquery.eloquautil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the lines of a DriverLog to the java.util.logging logger "com.ibm.fluidquery", at FINE.
 */
public class LogAppender {

  private static final Logger LOGGER = Logger.getLogger("com.ibm.fluidquery");

  public void append(String line) {
    LOGGER.log(Level.FINE, line);
  }
}
