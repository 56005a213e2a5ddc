package com.ibm.fluidquery.eloquautil;

/** Checks of what the code takes for granted. */
public class Debug {

  /** Fails with the message when the condition does not hold. */
  public static void check(String message, boolean condition) {
    if (!condition) {
      throw new IllegalStateException(message);
    }
  }
}
