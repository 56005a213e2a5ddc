package com.ibm.fluidquery.eloquaphoenix.api.metadata;

import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.props.AuthSchemeRegistry;
import com.ibm.fluidquery.eloquaphoenix.api.props.SessionTemplate;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The REST drivers known by name, each with the session template that gives its properties and
 * authentication schemes.
 */
public class DriverRegistry {
    private static final ConcurrentHashMap<String, DriverBase> drivers = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, SessionTemplate> templates = new ConcurrentHashMap<>();

    private TableMetadata metadata;

    /** The table whose columns are being described. */
    public TableMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(TableMetadata metadata) {
        this.metadata = metadata;
    }

    public static void register(DriverBase driver, SessionTemplate template) {
        drivers.put(driver.getDriverName(), driver);
        templates.put(driver.getDriverName(), template);
    }

    /** The registered driver of that name, or null. */
    public static DriverBase findDriver(String driverName) {
        return driverName == null ? null : drivers.get(driverName);
    }

    /** New authentication schemes for one session of the named driver. */
    public static AuthSchemeRegistry getAuthSchemes(String driverName) {
        SessionTemplate template = templates.get(driverName);
        return new AuthSchemeRegistry(template == null ? null : template.getAuthenticationModels());
    }

    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }
}
