/*
 * Tests spy logging in several ways. It covers a DataSource with spy attributes writing to a file,
 * a log configuration file that picks spy attributes by a user-prefixed or bare key, and which of
 * URL, login-property and file settings wins for DriverManager connections. It also covers XA
 * connection calls logged through a CloudCommonLoggingWriter into java.util.logging. The server
 * lifecycle is delegated to XADataSourceTest's start and stop, and its static standIn, dataSource
 * and XID are reused. Each file check looks for the getDriverVersion call and its OK result.
 */
package com.ibm.fluidquery.jdbcx.eloquabase;

import com.ibm.fluidquery.StandIn;
import com.ibm.fluidquery.eloquaphoenix.jdbc.CloudCommonLoggingWriter;
import com.ibm.fluidquery.jdbcspyeloqua.SpyXAConnection;
import com.ibm.fluidquery.jdbcspyeloqua.SpyXAResource;
import com.ibm.fluidquery.jdbcx.eloqua.EloquaDataSource;
import com.ibm.fluidquery.jdbcx.eloqua.EloquaDataSourceTest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import static org.junit.jupiter.api.Assertions.*;

/** Spy logging of DataSource and XA connections, log configuration files, logging to java.util.logging. */
public class SpyLoggingTest {

    @BeforeAll
    static void start() throws Exception {
        // XADataSourceTest.start sets its static standIn, whose port the first test reads.
        XADataSourceTest.start();
    }

    @AfterAll
    static void stop() throws Exception {
        XADataSourceTest.stop();
    }

    /**
     * Builds a spy attribute string that sends the log to the given file path.
     */
    static String spyTo(Path log) {
        return "(log=(file)" + log + ")";
    }

    static void assertLogged(Path log) throws IOException {
        String text = Files.readString(log);
        // Both the call and its logged result must be present, so an empty or partial log fails.
        assertTrue(text.contains(".getDriverVersion()") && text.contains("OK (0.2)"), text);
    }

    @Test
    void spyAttributesAndLogConfigFilesOfDataSourcesAndUrls(@TempDir Path dir) throws Exception {
        int port = XADataSourceTest.standIn.port();
        EloquaDataSource ds = EloquaDataSourceTest.dataSource(port);
        // Spy attributes set directly on the data source.
        ds.setSpyAttributes(spyTo(dir.resolve("ds.log")));
        try (Connection c = ds.getConnection()) {
            c.getMetaData().getDriverVersion();
        }
        assertLogged(dir.resolve("ds.log"));

        Path config = dir.resolve("logging.properties");
        Properties p = new Properties();
        // The file holds a key prefixed with the login user and a bare key. For this data source
        // the prefixed one is used, as the check for alice.log shows.
        p.setProperty("alice.SpyAttributes", spyTo(dir.resolve("alice.log")));
        p.setProperty("SpyAttributes", spyTo(dir.resolve("any.log")));
        try (FileWriter out = new FileWriter(config.toFile())) {
            p.store(out, null);
        }
        ds = EloquaDataSourceTest.dataSource(port);
        ds.setLogConfigFile(config.toString());
        try (Connection c = ds.getConnection()) {
            c.getMetaData().getDriverVersion();
        }
        assertLogged(dir.resolve("alice.log"));

        Properties login = new Properties();
        login.setProperty("serverName", "localhost:" + port);
        login.setProperty("company", "TestCo");
        login.setProperty("user", "alice");
        login.setProperty("password", "secret");
        // The URL names both the config file and its own SpyAttributes. Here the file's bare key
        // is used and the URL's value is not, since url.log is never created.
        try (Connection c = DriverManager.getConnection("jdbc:fluidquery:eloqua://localhost;logconfigfile=" + config + ";SpyAttributes=" + spyTo(dir.resolve("url.log")), login)) {
            c.getMetaData().getDriverVersion();
        }
        assertLogged(dir.resolve("any.log"));
        assertFalse(Files.exists(dir.resolve("url.log")));

        // Without a config file, SpyAttributes in the login properties is used over the one in the
        // URL.
        login.setProperty("SpyAttributes", spyTo(dir.resolve("props.log")));
        try (Connection c = DriverManager.getConnection("jdbc:fluidquery:eloqua://localhost;SpyAttributes="
                + spyTo(dir.resolve("url.log")), login)) {
            c.getMetaData().getDriverVersion();
        }
        assertLogged(dir.resolve("props.log"));
        assertFalse(Files.exists(dir.resolve("url.log")));
    }

    @Test
    void xaCallsLoggedThroughTheLogWriterToJavaUtilLogging() throws Exception {
        List<String> lines = new ArrayList<>();
        Logger jul = Logger.getLogger("spytest");
        // Without parent handlers, records reach only the handler below. Level FINER lets the spy
        // records through, and the handler keeps only their message text.
        jul.setUseParentHandlers(false);
        jul.setLevel(Level.FINER);
        jul.addHandler(new Handler() {
            public void publish(LogRecord r) { lines.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        EloquaDataSource ds = XADataSourceTest.dataSource();
        // The writer takes the logger name "spytest", the same logger configured above.
        ds.setLogWriter(new CloudCommonLoggingWriter("spytest"));
        XAConnection xa = ds.getXAConnection();
        // With a log writer set, the XA connection and its resource come back as spy wrappers.
        assertInstanceOf(SpyXAConnection.class, xa);
        XAResource r = xa.getXAResource();
        assertInstanceOf(SpyXAResource.class, r);
        Connection c = xa.getConnection();
        c.getMetaData().getDriverVersion();
        // start, end, prepare and commit run in order to complete one branch.
        r.start(XADataSourceTest.XID, XAResource.TMNOFLAGS);
        r.end(XADataSourceTest.XID, XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, r.prepare(XADataSourceTest.XID));
        r.commit(XADataSourceTest.XID, false);
        c.setAutoCommit(false);
        // After auto-commit is turned off, a start with TMJOIN and TMRESUME is expected to throw,
        // and the log must record both flags and the exception.
        assertThrows(XAException.class, () -> r.start(XADataSourceTest.XID, XAResource.TMJOIN | XAResource.TMRESUME));
        xa.close();

        int at = lines.indexOf("DataSource.getXAConnection()");
        // The getXAConnection entry must not be the first line, and the line before it must be
        // empty.
        assertTrue(at > 0 && lines.get(at - 1).isEmpty(), lines.toString());
        String text = String.join("\n", lines);
        // The expected strings include the toString of xa and r, which ties the entries to these
        // objects. The xid line shows format 1 with branch bytes 01 and 02 from
        // XADataSourceTest.XID.
        for (String expected : new String[] { "OK (" + xa + ")", r + ".start(Xid xid, int flags)",
                "xid = Xid[formatId=1, gtrid=01, bqual=02]", "flags = TMNOFLAGS", "flags = TMSUCCESS", "OK (XA_OK)",
                "flags = TMJOIN|TMRESUME\nException: javax.transaction.xa.XAException", ".getDriverVersion()", "OK (0.2)", xa + ".close()" })
            assertTrue(text.contains(expected), expected + " in " + text);
    }
}
