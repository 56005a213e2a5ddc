/*
 * Implements the JDBC Driver entry points on top of DriverRegistry, which supplies each driver's
 * name, URL parser, connection object and class creator. connect runs a fixed pipeline: parse the
 * URL into properties, pick spy attributes, merge caller properties, process, apply defaults and
 * the login timeout, validate, open, then optionally wrap the result in a spy logger. Error
 * messages come from an ExceptionFactory cached in the factory field and rebuilt into a new handle
 * per call. Static helpers build or print the driver version message and register a driver with
 * DriverManager.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquautil.DriverLog;
import com.ibm.fluidquery.eloquautil.LogAppender;
import com.ibm.fluidquery.jdbcspyeloqua.SpyClassUtility;
import com.ibm.fluidquery.jdbcspyeloqua.SpyLoggerForDriver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

public abstract class BaseDriver implements Driver {

  private static String footprint = "$Revision: #6 $";

  /**
   * Filled by getMessagesFactory on first use; it is public and non-final, so other code can
   * replace it, and a null value makes the next call rebuild it.
   */
  public ExceptionFactory factory;

  //----------------------------------------------------------------

  // Used to construct the driver version message.
  public static String getVersionMessage(String driverName) {
    // The connection object is only created, not opened, just to read the driver version; any
    // Exception prints its message to standard error and the method returns null.
    String printLine = null;
    try {

      BaseMessages rd = new BaseMessages(driverName);
      String[] param = new String[1];
      param[0] = DriverRegistry.classCreator.createDatabaseMetaData
            (DriverRegistry.createConnection(driverName), null).getDriverVersion();
      // MESSAGE_6016 is formatted with the version as its only parameter and without the bracketed
      // driver name.
      printLine = rd.getMessage(BaseLocalMessages.MESSAGE_6016, param, false);
    } catch (Exception e) {
      System.err.println(e.getMessage());
    }
    return printLine;
  }

  // Used to construct and print the driver version message.
  protected static void printVersion(BaseDriver driver) {
    // Same lookup as getVersionMessage, but the text goes to standard output and is flushed at
    // once; on failure only the exception message reaches standard error.
    try {
      String driverName = DriverRegistry.getDriverName(driver);

      BaseMessages driverMessages = new BaseMessages(driverName);
      String[] version = new String[1];
      version[0] = DriverRegistry.classCreator.createDatabaseMetaData
            (DriverRegistry.createConnection(driverName), null).getDriverVersion();
      System.out.println(driverMessages.getMessage
                         (BaseLocalMessages.MESSAGE_6016,
                          version, false));
      System.out.flush();
    } catch (Exception e) {
      System.err.println(e.getMessage());
    }
  }

  protected static void registerDriver(BaseDriver driver) {
    // Any Exception from DriverManager.registerDriver is caught and dropped, so a failed
    // registration produces no output here.
    try {
      DriverManager.registerDriver(driver);
    } catch (Exception ex) {
    }
  }

  //----------------------------------------------------------------

  @Override
  public final boolean acceptsURL(String eloquaURL) throws SQLException {
    // Passing null properties asks the parser only whether the URL is accepted, without collecting
    // any values from it.
    String dName = DriverRegistry.getDriverName(this);
    return DriverRegistry.getUrlParser(dName).acceptsUrl(dName, eloquaURL, null);
  }

  /**
   * Opens a connection if the URL belongs to this driver; when spy
   * attributes are given, the connection is wrapped in a spy logger.
   * @exception SQLException if connection error occurrs
   */
  @Override
  public final Connection connect(String urlProper,
                                  Properties props) throws SQLException {

    String driverName = DriverRegistry.getDriverName(this);
    DriverConnection connection = DriverRegistry.createConnection(driverName);
    // propsFromUrl begins with the connection's defaults and is handed to the parser below, after
    // which values such as SpyAttributes are read from it.
    ConnectionProperties propsFromUrl = new ConnectionProperties(connection.defaultProperties);
    ExceptionFactory msgFact = getMessagesFactory();
    BaseURLParser parser = DriverRegistry.getUrlParser(driverName);
    // result stays null when the parser rejects the URL, which per the JDBC contract tells
    // DriverManager to try the next registered driver.
    Connection result = null;
    String dsAttr = null;
    
    if (parser.acceptsUrl(driverName, urlProper, propsFromUrl)) {

      String urlStr = propsFromUrl.getValue("SpyAttributes");
      String propStr = null;

      if (props != null) {
        // Keys are matched after trimming and ignoring case, so " spyattributes " counts; if
        // several keys match, the last one enumerated wins.
        for (Enumeration en = props.propertyNames(); en.hasMoreElements(); ) {
          String key = (String) en.nextElement();
          if (key.trim().equalsIgnoreCase("SPYATTRIBUTES")) {
            propStr = props.getProperty(key);
          }
        }
      }
      String attr = null;
      if (urlStr == null) {
    	  attr = propStr;
      } else {
        // Spy attributes given in the properties take precedence over the URL.
        propsFromUrl.remove("SpyAttributes");
        if (propStr != null) {
          attr = propStr;
        } else {
          attr = urlStr;
        }
      }

      if (props != null) {
        // Caller properties are merged before loginTimeout is read, so a timeout given either in
        // the URL or in the properties suppresses the DriverManager fallback below.
        propsFromUrl.merge(props);
      }

      // The base filterAttributes returns attr unchanged; a subclass may rewrite it, and the
      // returned value alone decides whether the spy wrapping at the end runs.
      dsAttr = filterAttributes(attr, propsFromUrl);
      String timeoutString = propsFromUrl.getValue("loginTimeout");

      connection.propertyProcessor.process(propsFromUrl,connection,msgFact);
      
      DriverSettings settings = connection.getSettings();
      propsFromUrl.applyDefaults(settings);
      // Example: no loginTimeout anywhere and DriverManager.setLoginTimeout(30) gives
      // LOGINTIMEOUT=30; with a DriverManager timeout of 0, loginTimeout=0 is set only if the
      // driver settings define no loginTimeout.
      if (timeoutString == null) {
        int timeout = DriverManager.getLoginTimeout();
        if (timeout != 0) {
          propsFromUrl.setValue("LOGINTIMEOUT", String.valueOf(timeout));
        } else if (settings.getSetting("loginTimeout") == null) {
          propsFromUrl.setValue("loginTimeout", "0");
        }
      }

      try {
        // Validation comes before open, so properties rejected by the settings fail before any
        // connection attempt is made.
        propsFromUrl.validate(settings, msgFact);
        
        connection.open(propsFromUrl, msgFact, createLogger(propsFromUrl));
        
       
      } catch (SQLException e) {
        // The half-built connection is closed; a failure while closing is chained onto the
        // original exception, which is the one rethrown to the caller.
        try {
          connection.close();
        } catch (SQLException e2) {
          e.setNextException(e2);
        }
        connection = null;
        throw e;
      }

      result = connection;

    } else if (parser.acceptsUrl(driverName, urlProper, null)) {
      throw msgFact.createException(BaseLocalMessages.MESSAGE_6030);
    }

    try {
     // dsAttr is set only on the accepted-URL path; example: "(a=1;b=2)" loses one leading and one
     // trailing parenthesis to become "a=1;b=2" before parseAttributes.
     if ( (dsAttr != null)) {
        propsFromUrl.setValue("SPYATTRIBUTES", dsAttr);
        //dsAttr - get rid of beginning and ending parentheses
        if (dsAttr.charAt(0) == '(')
          dsAttr = dsAttr.substring(1);
        if (dsAttr.charAt(dsAttr.length() - 1) == ')')
          dsAttr = dsAttr.substring(0, dsAttr.length() - 1);
        SpyLoggerForDriver spyLogger = new SpyLoggerForDriver();
        spyLogger.setOptions(DriverConnection.parseAttributes(dsAttr));
        // result is replaced only when wrap returns; any Exception along the way is caught below
        // and the unwrapped connection is returned.
        result = SpyClassUtility.wrap(result, spyLogger);
      }
    }
    catch (Exception ee) {
    }

    return result;

  }

  /**
   * Both version numbers are integer driver properties looked up by key for this driver instance.
   */
  @Override
  public final int getMajorVersion() {
    return BaseDatabaseMetaData.getDriverIntProperty("driverMajorVersion", this);
  }

  @Override
  public final int getMinorVersion() {
    return BaseDatabaseMetaData.getDriverIntProperty("driverMinorVersion", this);
  }

  /**
   * Returns the driver's property descriptions if the URL belongs to this
   * driver, otherwise null.
   *
   * @exception SQLException if SQLError occurs
   */
  @Override
  public final DriverPropertyInfo[] getPropertyInfo(
				 String eloquaURL, Properties info) throws
                                 SQLException {
    DriverPropertyInfo[] result = null;
    String dName = DriverRegistry.getDriverName(this);
    if (DriverRegistry.getUrlParser(dName).acceptsUrl(dName, eloquaURL, null)) {
      // Property descriptions come from the settings of the connection the registry associates
      // with this driver; a URL the parser rejects yields null.
      result = (DriverRegistry.connectionFor(this)).getSettings().getPropertyInfo();
    }
    return result;
  }

  @Override
  public final boolean jdbcCompliant () {
    return true;
  }

  /**
   * The messages factory is created once per driver, under the lock; every call still returns a
   * new ExceptionFactory built from it.
   */
  private final synchronized ExceptionFactory getMessagesFactory() throws SQLException {
    if (factory == null) {
      try {
        factory = DriverRegistry.classCreator.createErrorMessages(DriverRegistry.getDriverName(this));
      } catch (SQLException q) {
        throw q;
      }
    }
    try {
      return DriverRegistry.classCreator.createErrorHandle(factory.getMessages(),
                                                                 factory.includesDriverName());
    } catch (SQLException p) {
      throw p;
    }
  }

  /**
   * The appender is added only when debug_to_standard_out equals "true" ignoring case; any
   * Exception while reading it leaves a logger with no appender.
   */
  public static DriverLog createLogger(ConnectionProperties props) {

    DriverLog dpLog = new DriverLog();

    try {

      String stringValue = props.getValue("debug_to_standard_out");
      if ( (stringValue != null) && stringValue.equalsIgnoreCase("true")) {

       dpLog.addAppender(new LogAppender());
      }
    }catch (Exception e) {
    }

    return dpLog;
  }

	/**
	 * Called from connect with the chosen spy attributes and the merged properties before they are
	 * processed; a subclass returning null turns off spy wrapping.
	 */
	protected String filterAttributes(String attr, ConnectionProperties props) {
		return attr;
	}

}
