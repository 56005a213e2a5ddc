package com.ibm.fluidquery.eloquaphoenix.api;

import com.ibm.fluidquery.eloquaphoenix.api.props.PropertyGroup;
import com.ibm.fluidquery.eloquaphoenix.api.props.SessionTemplate;
import com.ibm.fluidquery.eloquaphoenix.jdbc.LogConfigDriver;
import com.ibm.fluidquery.jdbc.eloquabase.BaseURLParser;
import com.ibm.fluidquery.jdbc.eloquabase.ConnectionProperties;
import com.ibm.fluidquery.jdbc.eloquabase.DriverConnection;
import com.ibm.fluidquery.jdbc.eloquabase.DriverRegistry;
import com.ibm.fluidquery.jdbc.eloquabase.DriverSettings;

import java.util.logging.Logger;

/**
 * Base of the JDBC drivers over a REST driver: registerDriver joins the JDBC driver, the REST
 * driver, its session template and its settings under one name, and registers the driver with
 * DriverManager; runMain prints the version banner.
 */
public abstract class BaseDriver extends LogConfigDriver {

    /** The log configuration read when the connection names none and the file exists. */
    static final String DEFAULT_LOG_CONFIG_FILE = "ddlogging.properties";

    /** A null parser reads the standard URL form; a null processor leaves the properties as they are. */
    protected static void registerDriver(String name, BaseDriver driver, DriverBase restDriver, SessionTemplate template,
                                         PropertyGroup settings, BaseURLParser parser, DriverConnection.PropertyProcessor processor) {
        com.ibm.fluidquery.eloquaphoenix.api.metadata.DriverRegistry.register(restDriver, template);
        DriverRegistry.register(name, driver, new DriverSettings(restDriver, template, settings), parser, processor);
        registerDriver(driver);
    }

    protected static void runMain(BaseDriver driver) {
        printVersion(driver);
    }

    @Override
    protected String defaultLogConfigFile(ConnectionProperties props) {
        return DEFAULT_LOG_CONFIG_FILE;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("com.ibm.fluidquery");
    }
}
