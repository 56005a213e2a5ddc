/*
 * Exercises the XA side of EloquaDataSource against one StandIn server that is started once for
 * the whole class and closed after the last test. Each test builds a fresh data source on the
 * server's port and takes an XAConnection from it. The tests then check four things: the wrapper
 * types handed out, the close and error events sent to listeners, the error codes that closed or
 * busy objects raise, and how the XAResource and local transactions exclude each other. Error
 * codes are compared as bare numbers through code.
 */
package com.ibm.fluidquery.jdbcx.eloquabase;

import com.ibm.fluidquery.StandIn;
import com.ibm.fluidquery.jdbcx.eloqua.EloquaDataSource;
import com.ibm.fluidquery.jdbcx.eloqua.EloquaDataSourceTest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import static org.junit.jupiter.api.Assertions.*;

/** XA connections from EloquaDataSource, their logical connections, events and XAResource. */
public class XADataSourceTest {
    /**
     * Shared by all tests; it is set in start before any test runs, so dataSource must not be
     * called from a static initializer.
     */
    static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = StandIn.start();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    /** The driver's own data source, used as an XADataSource. */
    static EloquaDataSource dataSource() {
        return EloquaDataSourceTest.dataSource(standIn.port());
    }

    /**
     * A fixed branch id (format 1, global id {1}, branch {2}); each getter returns a new array, so
     * callers cannot alter it for later calls.
     */
    static final Xid XID = new Xid() {
        public int getFormatId() { return 1; }
        public byte[] getGlobalTransactionId() { return new byte[] { 1 }; }
        public byte[] getBranchQualifier() { return new byte[] { 2 }; }
    };

    /**
     * Fails the test unless the call throws an SQLException (JUnit also fails on any other
     * exception type), then returns that exception's vendor code.
     */
    static int code(Executable call) {
        return assertThrows(SQLException.class, call::run).getErrorCode();
    }

    /**
     * Lets method references and lambdas that throw checked exceptions, such as c::getMetaData, be
     * passed to code and run by assertThrows through call::run.
     */
    interface Executable {
        void run() throws Exception;
    }

    @Test
    void logicalConnectionsAndTheirCloseEvents() throws Exception {
        XAConnection xa = dataSource().getXAConnection();
        assertInstanceOf(XAConnectionWrapper.class, xa);
        List<ConnectionEvent> closed = new ArrayList<>();
        xa.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent e) { closed.add(e); }
            public void connectionErrorOccurred(ConnectionEvent e) { }
        });
        Connection c = xa.getConnection();
        DatabaseMetaData md = c.getMetaData();
        assertEquals("0.2", md.getDriverVersion());
        // The metadata must report the logical connection it came from, not any connection
        // underneath it.
        assertSame(c, md.getConnection());
        try (ResultSet rs = md.getTables(null, null, "CONTACT", null)) {
            assertInstanceOf(ResultSetWrapper.class, rs);
            assertTrue(rs.next());
        }
        c.close();
        c.close();
        assertTrue(c.isClosed());
        assertEquals(6009, code(c::getMetaData));
        assertEquals(1, closed.size());
        assertSame(xa, closed.get(0).getSource());
        // Asking for a new logical connection closes the previous one silently: first is closed
        // but the event count stays at one.
        Connection first = xa.getConnection();
        Connection second = xa.getConnection();
        assertTrue(first.isClosed());
        assertEquals(1, closed.size());
        // Closing the XAConnection closes its current logical connection, and the XAConnection
        // then refuses both new connections and its resource with 6009.
        xa.close();
        assertTrue(second.isClosed());
        assertEquals(6009, code(xa::getConnection));
        assertEquals(6009, code(xa::getXAResource));
        // A wrong password must make getXAConnection fail, while the third test opens one for the
        // same user with "secret".
        assertThrows(SQLException.class, () -> dataSource().getXAConnection("alice", "wrong"));
    }

    @Test
    void statementsRunThroughTheWrappersAndCloseWithTheirConnection() throws Exception {
        XAConnection xa = dataSource().getXAConnection();
        List<StatementEvent> events = new ArrayList<>();
        xa.addStatementEventListener(new StatementEventListener() {
            public void statementClosed(StatementEvent e) { events.add(e); }
            public void statementErrorOccurred(StatementEvent e) { events.add(e); }
        });
        Connection c = xa.getConnection();
        Statement st = c.createStatement();
        // Each wrapper reports the wrapper that made it: the statement gives back c, and the
        // result set gives back st.
        assertInstanceOf(CleanupStatement.class, st);
        assertSame(c, st.getConnection());
        ResultSet rs = st.executeQuery("SELECT firstName FROM CONTACT WHERE country = 'Spain'");
        assertInstanceOf(ResultSetWrapper.class, rs);
        assertSame(st, rs.getStatement());
        assertTrue(rs.next());
        assertEquals("Carla", rs.getString(1));
        // A failing plain Statement sends no statement event; the count is still one after
        // ps.close below.
        assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM NOPE"));
        PreparedStatement ps = c.prepareStatement("SELECT emailAddress FROM CONTACT WHERE firstName = ?");
        assertSame(c, ps.getConnection());
        ps.setString(1, "Dan");
        try (ResultSet r = ps.executeQuery()) {
            assertTrue(r.next());
            assertEquals("dan.wu@example.com", r.getString(1));
        }
        ps.close();
        assertEquals(1, events.size());
        assertSame(ps, events.get(0).getStatement());
        // The same prepared query with no parameter set must fail, and the error event carries
        // that very exception and statement.
        PreparedStatement failing = c.prepareStatement("SELECT emailAddress FROM CONTACT WHERE firstName = ?");
        SQLException noValue = assertThrows(SQLException.class, failing::executeQuery);
        assertSame(noValue, events.get(1).getSQLException());
        assertSame(failing, events.get(1).getStatement());
        List<String> leaks = new ArrayList<>();
        Logger log = Logger.getLogger("com.ibm.fluidquery");
        Handler h = new Handler() {
            public void publish(LogRecord r) { leaks.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        log.addHandler(h);
        // FINE level lets the handler see the leak messages logged while finalize is called
        // directly below.
        log.setLevel(Level.FINE);
        try {
            ((CleanupStatement) c.createStatement()).finalize();
            st.close();
            ((CleanupStatement) st).finalize();
        } catch (Throwable t) {
            fail(t);
        } finally {
            log.removeHandler(h);
            // A null level makes the logger inherit its parent's level again, so other tests are
            // not affected.
            log.setLevel(null);
        }
        assertEquals(1, leaks.stream().filter(m -> m.contains("was not closed")).count(), leaks.toString());
        Statement open = c.createStatement();
        // Closing the logical connection must close every statement it opened, including the
        // failed prepared one.
        c.close();
        assertTrue(open.isClosed() && failing.isClosed());
        assertEquals(3, events.size());
        assertEquals(6009, code(() -> open.executeQuery("SELECT firstName FROM CONTACT")));
        xa.close();
    }

    @Test
    void theXAResourceRefusesLocalTransactionsWhileDistributed() throws Exception {
        XAConnection xa = dataSource().getXAConnection("alice", "secret");
        Connection c = xa.getConnection();
        XAResource r = xa.getXAResource();
        assertSame(r, xa.getXAResource());
        // With auto-commit off, a local transaction is open, so start must refuse the branch; the
        // XAException carries an SQLException with code 6095.
        c.setAutoCommit(false);
        XAException busy = assertThrows(XAException.class, () -> r.start(XID, XAResource.TMNOFLAGS));
        assertEquals(6095, ((SQLException) busy.getCause()).getErrorCode());
        c.setAutoCommit(true);
        // Once start succeeds, the connection reports auto-commit off for as long as the branch is
        // active.
        r.start(XID, XAResource.TMNOFLAGS);
        assertFalse(c.getAutoCommit());
        // While the branch is active, each local transaction call (commit, rollback, re-enabling
        // auto-commit, setting or releasing a savepoint) fails with its own code.
        assertEquals(6073, code(c::commit));
        assertEquals(6074, code(c::rollback));
        assertEquals(6072, code(() -> c.setAutoCommit(true)));
        assertEquals(6086, code(c::setSavepoint));
        assertEquals(6087, code(() -> c.releaseSavepoint(null)));
        // end restores auto-commit on the logical connection.
        r.end(XID, XAResource.TMSUCCESS);
        assertTrue(c.getAutoCommit());
        assertEquals(XAResource.XA_OK, r.prepare(XID));
        r.commit(XID, false);
        // After the two-phase commit, a recovery scan must find no branches left.
        assertEquals(0, r.recover(XAResource.TMSTARTRSCAN).length);
        // After the branch, a local commit must no longer throw.
        c.commit();
        xa.close();
    }

    @Test
    void aSpyLoggerTheSpyWrapperCannotTakeGivesThePlainConnection() throws Exception {
        EloquaDataSource ds = dataSource();
        // A spyLogger value of the wrong type must not make getXAConnection fail; the result is
        // still an XAConnectionWrapper.
        ds.spyLogger = "not a spy logger";
        XAConnection xa = ds.getXAConnection();
        assertInstanceOf(XAConnectionWrapper.class, xa);
        xa.close();
    }
}
