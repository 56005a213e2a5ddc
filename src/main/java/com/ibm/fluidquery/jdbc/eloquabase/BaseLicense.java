package com.ibm.fluidquery.jdbc.eloquabase;

public class BaseLicense {

  private static String footprint = "$Revision: #2 $";

  /** A value that is used generically to mean that a returned value is not initialized. */
  public static final int VALUE_UNINITIALIZED = 0;

  /** A value that can be used to express that a limit does not exist. */
  public static final int VALUE_NOLIMIT = -1;
  /**
   * Both checks always return true here; subclasses can override them.
   */
  public boolean doCPUCheck() {
    return true;
  }

  public boolean doLicenseTermCheck() {
    return true;
  }
}
