package com.ibm.fluidquery.jdbc.eloqua;

import com.ibm.fluidquery.StandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/** The driver as a user runs it: main, DriverManager, connect, the catalog, close. */
public class EloquaDriverTest {
    static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = StandIn.start();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    /**
     * Pairs in more are applied after the defaults and overwrite them, so login("password",
     * "wrong") keeps everything else and changes only the password.
     */
    static Properties login(String... more) {
        Properties p = new Properties();
        p.setProperty("serverName", "localhost:" + standIn.port());
        p.setProperty("company", "TestCo");
        p.setProperty("user", "alice");
        p.setProperty("password", "secret");
        for (int i = 0; i < more.length; i += 2)
            p.setProperty(more[i], more[i + 1]);
        return p;
    }

    @Test
    void mainPrintsTheVersionBanner() {
        // System.out is swapped for a buffer and restored in finally, so a failing main cannot
        // leave later tests printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            EloquaDriver.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("[Example company][Eloqua JDBC Driver]Driver version: 0.2", buf.toString().trim());
    }

    @Test
    void driverManagerFindsTheDriverAndItsUrl() throws SQLException {
        Driver d = DriverManager.getDriver("jdbc:fluidquery:eloqua://localhost");
        assertInstanceOf(EloquaDriver.class, d);
        // The scheme prefix is matched without regard to case, and a host, a port and attributes
        // may follow it.
        assertTrue(d.acceptsURL("JDBC:FluidQuery:Eloqua://login.eloqua.com:443;company=x"));
        assertFalse(d.acceptsURL("jdbc:other:eloqua://localhost"));
        // For a URL the driver does not accept, getPropertyInfo returns null rather than an empty
        // array.
        assertNull(d.getPropertyInfo("jdbc:other://x", null));
        List<String> names = new ArrayList<>();
        for (DriverPropertyInfo i : d.getPropertyInfo("jdbc:fluidquery:eloqua://localhost", null))
            names.add(i.name);
        assertTrue(names.containsAll(Arrays.asList("company", "user", "password", "authenticationmethod", "fetchoptionlists")), names.toString());
        // Major 0 and minor 2 agree with the 0.2 in the banner and in getDriverVersion below.
        assertEquals(0, d.getMajorVersion());
        assertEquals(2, d.getMinorVersion());
    }

    @Test
    void connectListTheCatalogAndClose() throws SQLException {
        // With customobjectprefix=co, custom objects are listed with the CO_ prefix, as CO_Orders
        // in the expected tables shows.
        Connection c = DriverManager.getConnection("jdbc:fluidquery:eloqua://localhost;customobjectprefix=co", login());
        DatabaseMetaData md = c.getMetaData();
        assertEquals("0.2", md.getDriverVersion());
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = md.getTables(null, null, "%", null)) {
            while (rs.next()) {
                assertEquals("ELOQUA", rs.getString("TABLE_CAT"));
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        assertTrue(tables.containsAll(Arrays.asList("ACCOUNT", "CONTACT", "CAMPAIGN", "ACTIVITY_EmailOpen", "CO_Orders")), tables.toString());
        // The pattern Contact finds CONTACT, so table names match without regard to case; the
        // custom field Region is reported as VARCHAR with type name text.
        try (ResultSet rs = md.getColumns(null, null, "Contact", "Region")) {
            assertTrue(rs.next());
            assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
            assertEquals("text", rs.getString("TYPE_NAME"));
            assertFalse(rs.next());
        }
        try (ResultSet rs = md.getColumns(null, null, "CO_Orders", "%")) {
            assertTrue(rs.next());
            assertEquals("id", rs.getString("COLUMN_NAME"));
            assertEquals(Types.BIGINT, rs.getInt("DATA_TYPE"));
            assertEquals("long", rs.getString("TYPE_NAME"));
        }
        // no keys, types or indexes to list: result sets without rows
        for (ResultSet rs : new ResultSet[] { md.getPrimaryKeys(null, null, "CONTACT"), md.getTypeInfo(), md.getIndexInfo(null, null, "CONTACT", false, true) })
            assertFalse(rs.next());
        // After close, isClosed turns true and getMetaData throws SQLException.
        c.close();
        assertTrue(c.isClosed());
        assertThrows(SQLException.class, c::getMetaData);
    }

    @Test
    void spyAttributesLogTheCalls(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("spy.log");
        // SpyAttributes takes a parenthesised list inside the URL: log=(file) followed by the path
        // sends the call trace to that file, and the extra x=y pair does not stop the connection.
        try (Connection c = DriverManager.getConnection("jdbc:fluidquery:eloqua://localhost;SpyAttributes=(log=(file)" + log + ";x=y)", login())) {
            assertEquals("0.2", c.getMetaData().getDriverVersion());
        }
        String text = Files.readString(log);
        // The trace names each call and its outcome, OK with the returned value in parentheses.
        assertTrue(text.contains(".getMetaData()") && text.contains(".getDriverVersion()") && text.contains("OK (0.2)"), text);
    }

    @Test
    void theConnectionLogGoesToTheLoggerOnlyWithDebugToStandardOut() throws SQLException {
        List<String> lines = new ArrayList<>();
        // The handler sits on the package's parent logger, so records from any logger below it
        // reach the handler; the level is lowered to FINE so fine-grained records are not filtered
        // out.
        Logger log = Logger.getLogger("com.ibm.fluidquery");
        Handler h = new Handler() {
            public void publish(LogRecord r) { lines.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        log.addHandler(h);
        log.setLevel(Level.FINE);
        try {
            DriverManager.getConnection("jdbc:fluidquery:eloqua://localhost", login()).close();
            // Without debug_to_standard_out no connection-opened message is logged, even with the
            // level at FINE.
            assertFalse(lines.stream().anyMatch(m -> m.contains("connection opened")));
            DriverManager.getConnection("jdbc:fluidquery:eloqua://localhost;debug_to_standard_out=true", login()).close();
        } finally {
            log.removeHandler(h);
            // A null level makes the logger inherit its level again, so later tests see the usual
            // setting.
            log.setLevel(null);
        }
        // Exactly one open and one close message, both from the second connection, show that the
        // first connection logged neither.
        assertEquals(1, lines.stream().filter(m -> m.contains("connection opened")).count());
        assertEquals(1, lines.stream().filter(m -> m.contains("connection closed")).count());
    }

    @Test
    void refusedConnections() {
        // A wrong password surfaces the HTTP 401 status in the exception message.
        SQLException wrong = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:fluidquery:eloqua://localhost", login("password", "wrong")));
        assertTrue(wrong.getMessage().contains("401"), wrong.getMessage());
        Properties noCompany = login();
        noCompany.remove("company");
        // A login without company is refused with vendor error code 9950.
        assertEquals(9950, assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:fluidquery:eloqua://localhost", noCompany)).getErrorCode());
        SQLException unreadable = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:fluidquery:eloqua://localhost;company", login()));
        assertTrue(unreadable.getMessage().contains("attributes could not be read"), unreadable.getMessage());
    }
}
