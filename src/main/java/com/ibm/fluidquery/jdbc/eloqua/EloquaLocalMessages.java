/*
 * Declares eighteen integer message identifiers, 10100 through 10117, on a subclass of
 * LocalMessages. Each constant equals the number in its name and the range has no gaps, so a new
 * identifier would follow as 10118 with the same naming.
 */
package com.ibm.fluidquery.jdbc.eloqua;

import com.ibm.fluidquery.eloquaphoenix.api.LocalMessages;

public class EloquaLocalMessages
  extends LocalMessages
{
  public static final int MESSAGE_10100 = 10100;
  public static final int MESSAGE_10101 = 10101;
  public static final int MESSAGE_10102 = 10102;
  public static final int MESSAGE_10103 = 10103;
  public static final int MESSAGE_10104 = 10104;
  public static final int MESSAGE_10105 = 10105;
  public static final int MESSAGE_10106 = 10106;
  public static final int MESSAGE_10107 = 10107;
  public static final int MESSAGE_10108 = 10108;
  public static final int MESSAGE_10109 = 10109;
  public static final int MESSAGE_10110 = 10110;
  public static final int MESSAGE_10111 = 10111;
  public static final int MESSAGE_10112 = 10112;
  public static final int MESSAGE_10113 = 10113;
  public static final int MESSAGE_10114 = 10114;
  public static final int MESSAGE_10115 = 10115;
  public static final int MESSAGE_10116 = 10116;
  public static final int MESSAGE_10117 = 10117;
}
