/*
 * Produces driver-prefixed message text. The constructor picks a bracketed label for the driver
 * name and loads that driver's messages class and resource bundle, while a static initializer
 * loads one shared default set from the base bundle. getMessage looks an ID up in the driver set,
 * falls back to the default set and formats the result; buildMessage builds the same prefix around
 * a ready message with an optional identifier and no MessageFormat.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class BaseMessages {

  private static final String footprint = "$Revision: #2 $";

  private String driverLabel;

  private String driverName;

  private BaseLocalMessages driverMessages;

  /**
   * Shared by all instances and loaded once in the static initializer below.
   */
  private static BaseLocalMessages defaultMessages;

  public String getDriverName(){
	  return this.driverName;
  }
  /**
   * driverName must be non-null, since equals is called on it; example: "Foo" gives the label
   * "[Foo JDBC Driver]".
   */
  public BaseMessages(String driverName) throws SQLException {

    this.driverLabel = null;

    this.driverName = driverName;

    if (driverName.equals("DDCloud")) {
      driverLabel = "[JDBC Cloud driver]";
    }
    else if (driverName.equals("DDForge")) {
          this.driverLabel = "[JDBC Forge driver]";
    } else if (driverName.equals("DDHybrid")) {
          this.driverLabel = "[JDBC Hybrid driver]";
    }

    else {
      this.driverLabel = "["+driverName+ " JDBC Driver]";
    }

    loadDriverMessages();
  }

  // Loads only the base message bundle, without a driver-specific one.
  public BaseMessages() throws SQLException {
    // The base bundle is used as the driver bundle; there is no driver label.
    this.driverLabel = "";
    this.driverName = "";
    String bundleName = "com.ibm.fluidquery.jdbc.eloquabase.BaseLocal";
    try {
      ResourceBundle rb = ResourceBundle.getBundle(bundleName);
      this.driverMessages = (BaseLocalMessages)
            (Class.forName(bundleName + "Messages").newInstance());
      this.driverMessages.loadBundle(rb);
    } catch (Exception e) {
      throw new SQLException(e.getMessage());
    }
  }

  private final void loadDriverMessages() throws SQLException {
    // Example: "Foo" looks up bundle com.ibm.fluidquery.jdbc.foo.FooLocal and class
    // com.ibm.fluidquery.jdbc.foo.FooLocalMessages; a missing bundle or class, or a class not
    // extending BaseLocalMessages, becomes an SQLException.
    String bundleName = "com.ibm.fluidquery.jdbc." +
          driverName.toLowerCase() + "." + driverName + "Local";
    try {
      ResourceBundle rb = ResourceBundle.getBundle(bundleName);
      this.driverMessages = (BaseLocalMessages)
            (Class.forName(bundleName + "Messages").newInstance());
      this.driverMessages.loadBundle(rb);
    } catch (Exception e) {
      throw new SQLException(e.getMessage());
    }
  }

  public final BaseLocalMessages getDriverMessages() {
    return this.driverMessages;
  }

  public final BaseLocalMessages getDefaultMessages() {
    return this.defaultMessages;
  }

  static {
    // Runs at class load; if the base bundle is missing, the MissingResourceException surfaces as
    // an ExceptionInInitializerError.
    ResourceBundle rb =
          ResourceBundle.getBundle("com.ibm.fluidquery.jdbc.eloquabase.BaseLocal");
    defaultMessages =
          new BaseLocalMessages();
    defaultMessages.loadBundle(rb);

  }

  public String getMessage(int messageID, String[] param, boolean includeDriverName) {
    String message = null;
    if (driverMessages != null) {
      try {
        message = driverMessages.getMessage(messageID, param);
      } catch (MissingResourceException e) {
      }
    }
    if (message == null) {
      try {
        message = defaultMessages.getMessage(messageID, param);
      } catch (MissingResourceException e) {
        // param is cleared so this fallback text is returned without MessageFormat.
        message = "(Internal Error) Message " + messageID + " not found.";
        param = null;
      }
    }
    return formatMessage(message, param, includeDriverName);
  }

  protected String formatMessage(String message, String[] param, boolean includeDriverName) {
    String code = "[Example company]" + driverLabel;
    if (includeDriverName) {
      code = code + "["+ driverName +"]";
    }
      code = code + message;
    // MessageFormat runs over the whole prefixed text, so "Bad {0}" with param ["x"] ends as the
    // prefix plus "Bad x"; with null param the text, braces included, is returned as is.
    if (param != null) {
      return MessageFormat.format(code, param);
    } else {
      return code;
    }
  }

  protected String buildMessage(String message, String identifier) {
    // Initial capacity only; a longer label or identifier just makes the builder grow.
    StringBuilder sb = new StringBuilder(42 + message.length());
    sb.append("[Example company]");
    sb.append(driverLabel);
    if (identifier != null) {
      sb.append("[");
      sb.append(identifier);
      sb.append("]");
    }
    sb.append(message);
    return sb.toString();
  }

}
