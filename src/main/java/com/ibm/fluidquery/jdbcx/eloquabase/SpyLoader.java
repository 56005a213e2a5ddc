/*
 * Looks up an optional spy XAConnection class and its init(XAConnection, logger) method once, by
 * reflection, when the class is initialised. If any lookup fails, the static fields stay null and
 * spying is unavailable. wrapWithSpy creates a spy instance and passes it the real connection and
 * logger through init.
 */
package com.ibm.fluidquery.jdbcx.eloquabase;

import java.lang.reflect.Method;

import javax.sql.XAConnection;

class SpyLoader extends BaseLog {
    private static final String footprint = "$Revision: #1 $";
    static String spyXAConnectionClassName = "com.ibm.fluidquery.jdbcspyeloqua.SpyXAConnection";
    static String xaConnectionClassName = "javax.sql.XAConnection";
    static String spyLoggerClassName = "com.ibm.fluidquery.jdbcspyeloqua.SpyLoggerForDataSource";
    static String initMethodName = "init";

    static Class spyXAConnectionClass = null;
    static Method spyInitMethod = null;

    // The spy classes are optional; if they cannot be loaded, spying stays unavailable.
    static {
        try {
            spyXAConnectionClass = Class.forName(spyXAConnectionClassName);
            Class XAConnectionClass = Class.forName(xaConnectionClassName);
            Class spyLoggerClass = Class.forName(spyLoggerClassName);
            Class[] initMethodParmTypes = {XAConnectionClass, spyLoggerClass};
            spyInitMethod = spyXAConnectionClass.getMethod(initMethodName, initMethodParmTypes);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null on any failure, so callers fall back to the plain connection. If the lookup
     * failed, the null class field makes newInstance throw NullPointerException, and the catch
     * turns that into null.
     */
    static XAConnection wrapWithSpy(XAConnection conn, Object spyLogger) {
        XAConnection spyXAConnection = null;
        try {
            spyXAConnection = (XAConnection) spyXAConnectionClass.newInstance();

            Object[] initMethodParms = {conn, spyLogger};
            spyInitMethod.invoke(spyXAConnection, initMethodParms);
        } catch (Exception e) {
            spyXAConnection = null;
        }
        return spyXAConnection;
    }
}
