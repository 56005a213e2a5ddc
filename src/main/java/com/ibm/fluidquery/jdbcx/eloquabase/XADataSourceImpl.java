/*
 * Hands out XA connections. It opens and validates a driver connection and wraps it through the
 * registry's class creator. When a log target is configured, it also logs the call and wraps the
 * result in a spy connection. Both getXAConnection variants follow this path; the second sets the
 * caller's user and password on the connection properties before opening. Spy wrapping is
 * best-effort and falls back to the unwrapped connection.
 */
package com.ibm.fluidquery.jdbcx.eloquabase;

import com.ibm.fluidquery.jdbc.eloquabase.BaseDriver;
import com.ibm.fluidquery.jdbc.eloquabase.ConnectionProperties;
import com.ibm.fluidquery.jdbc.eloquabase.DriverSettings;
import com.ibm.fluidquery.jdbc.eloquabase.DriverRegistry;
import com.ibm.fluidquery.jdbc.eloquabase.DriverConnection;
import com.ibm.fluidquery.jdbc.eloquabase.ExceptionFactory;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class XADataSourceImpl
        extends BaseDataSource
        implements XADataSource {
    private static String footprint = "$Revision: #1 $";

    @Override
    public XAConnection getXAConnection() throws SQLException {
        // The spy logger is created once from logTarget and reused; changing logTarget later does
        // not replace an existing logger.
        if ((this.spyLogger == null) && (this.logTarget != null)) {
            this.spyLogger = SpyLoader.GetSpyLoggerForDataSource(this, this.logTarget);
        }

        if (this.spyLogger != null) {
            SpyLoader.Println(this.spyLogger, "\nDataSource.getXAConnection()");
        }
        XAConnectionWrapper conn;
        try {
            DriverConnection nc = openConnection();

            conn = DriverRegistry.classCreator.createXAConnection(this, nc);
        } catch (SQLException e) {
            // With a spy logger active, the error is passed through it and its result is thrown in
            // place of the original.
            if (this.spyLogger != null) {
                throw SpyLoader.GetSqlException(this.spyLogger, e);
            }
            throw e;
        }

        if (this.spyLogger == null) {
            return conn;
        }
        XAConnection spyXAConnection = SpyLoader.wrapWithSpy(conn, this.spyLogger);
        // A null from wrapWithSpy means the spy classes are unavailable or failed to initialise,
        // so the plain connection is returned.
        if (spyXAConnection == null) {
            return conn;
        }
        SpyLoader.Println(this.spyLogger, "OK (" + spyXAConnection + ")");

        return spyXAConnection;
    }

    @Override
    public XAConnection getXAConnection(String user, String password) throws SQLException {
        if ((this.spyLogger == null) && (this.logTarget != null)) {
            this.spyLogger = SpyLoader.GetSpyLoggerForDataSource(this, this.logTarget);
        }

        if (this.spyLogger != null) {
            SpyLoader.Println(this.spyLogger, "\nDataSource.getXAConnection(String user, String password)");
            SpyLoader.Println(this.spyLogger, "user = " + user);
            // The password itself is not logged, only a fixed mask.
            SpyLoader.Println(this.spyLogger, "password = ********");
        }

        XAConnectionWrapper conn;
        try {
            DriverConnection nc = openConnectionWithCredentials(user, password);

            conn = DriverRegistry.classCreator.createXAConnection(this, nc);
        } catch (SQLException e) {
            if (this.spyLogger != null) {
                throw SpyLoader.GetSqlException(this.spyLogger, e);
            }
            throw e;
        }

        if (this.spyLogger == null) {
            return conn;
        }
        XAConnection spyXAConnection = SpyLoader.wrapWithSpy(conn, this.spyLogger);
        if (spyXAConnection == null) {
            return conn;
        }
        SpyLoader.Println(this.spyLogger, "OK (" + spyXAConnection + ")");

        return spyXAConnection;
    }

    /**
     * Builds the physical core that setup uses; a subclass may build its own.
     */
    protected ConnectionCore createCore(DriverConnection nc) throws SQLException {
        return new ConnectionCore(nc);
    }

    private final DriverConnection openConnection() throws SQLException {
        // The steps run in a fixed order: properties are resolved from the settings, the logger is
        // built from them, the session is prepared, and the properties are validated before open.
        ExceptionFactory errors = setupExceptionHandling();

        DriverConnection nc = ConnectionFactory.create(this);

        DriverSettings settings = nc.getSettings();

        ConnectionProperties props = getConnectionProperties(settings, nc, errors);
        this.driverInfo = BaseDriver.createLogger(props);

        nc.prepareSession();

        props.validate(settings, errors);

        nc.open(props, errors, this.driverInfo);

        return nc;
    }

    private final DriverConnection openConnectionWithCredentials(String userId, String userPwd) throws SQLException {
        ExceptionFactory errors = setupExceptionHandling();

        DriverConnection nc = ConnectionFactory.create(this);

        DriverSettings settings = nc.getSettings();

        ConnectionProperties props = getConnectionProperties(settings, nc, errors);

        // The caller's credentials are set before the logger is built and before validation. A
        // null user or password throws NullPointerException here, which the SQLException catch in
        // getXAConnection does not intercept.
        props.setUser(userId.toCharArray());
        props.setPassword(userPwd.toCharArray());
        this.driverInfo = BaseDriver.createLogger(props);

        nc.prepareSession();

        props.validate(settings, errors);

        nc.open(props, errors, this.driverInfo);

        return nc;
    }
}
