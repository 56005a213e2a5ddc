package com.ibm.fluidquery.jdbc.eloqua;

import com.ibm.fluidquery.StandIn;
import com.ibm.fluidquery.eloquaphoenix.jdbc.EloquaResultSet;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaStatement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/** SELECT through DriverManager: the engine, the statements and the result set against the stand-in. */
public class SelectTest {
    static StandIn standIn;
    /** Reads through the REST API only, where the WHERE goes down as search. */
    static Connection connection;

    @BeforeAll
    static void start() throws Exception {
        standIn = StandIn.start();
        connection = connect(standIn.port(), "enableBulkApi=false");
    }

    @AfterAll
    static void stop() throws Exception {
        try {
            connection.close();
        } finally {
            standIn.close();
        }
    }

    /** A connection as alice of TestCo to the stand-in on the port, with the URL attributes. */
    public static Connection connect(int port, String attributes) throws SQLException {
        Properties login = new Properties();
        login.setProperty("serverName", "localhost:" + port);
        login.setProperty("company", "TestCo");
        login.setProperty("user", "alice");
        login.setProperty("password", "secret");
        // Attributes follow the semicolon; an empty string leaves the URL ending in a bare
        // semicolon, which the driver still accepts.
        return DriverManager.getConnection("jdbc:fluidquery:eloqua://localhost;" + attributes, login);
    }

    /**
     * Collects one column as strings and then closes the result set, so callers can pass a freshly
     * executed query inline.
     */
    static List<String> column(ResultSet rs, int index) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next())
            values.add(rs.getString(index));
        rs.close();
        return values;
    }

    static List<String> query(String sql) throws SQLException {
        return column(connection.createStatement().executeQuery(sql), 1);
    }

    /** The contact list reads the stand-in logged while the SQL ran (its log lines may come a little later). */
    static List<String> reads(String sql, List<String> expected) throws Exception {
        // The log size before the query marks where this query's own requests begin.
        int before = standIn.requests().size();
        assertEquals(expected, query(sql), sql);
        List<String> reads = List.of();
        // Polls up to 50 times, 100 ms apart, for about five seconds, until a contacts request
        // appears after the mark. If none arrives in time the empty list is returned, and the
        // callers' assertions then fail.
        for (int i = 0; i < 50 && reads.isEmpty(); i++, Thread.sleep(100))
            reads = standIn.requests().subList(before, standIn.requests().size()).stream().filter(r -> r.contains("/data/contacts")).toList();
        return reads;
    }

    @Test
    void selectReadsTypedRowsAndReportsErrors() throws Exception {
        // SELECT * puts id first; every row must map id to a Number and createdAt to a Timestamp.
        ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM CONTACT");
        assertEquals("id", rs.getMetaData().getColumnName(1));
        List<Object> emails = new ArrayList<>();
        while (rs.next()) {
            emails.add(rs.getString("emailAddress"));
            assertInstanceOf(Number.class, rs.getObject("id"));
            assertInstanceOf(Timestamp.class, rs.getObject("createdAt"));
        }
        assertEquals(5, emails.size());
        rs = connection.createStatement().executeQuery("SELECT id, createdAt, Score FROM contact WHERE id = 1");
        assertTrue(rs.next());
        assertEquals(1L, rs.getLong(1));
        // Column labels match without regard to case, so CREATEDAT finds createdAt, just as
        // contact found CONTACT.
        assertEquals(Instant.parse("2024-01-05T14:00:00Z"), rs.getTimestamp("CREATEDAT").toInstant());
        assertEquals(42, rs.getInt(3));
        // The custom Score column reports a precision of 10.
        assertEquals(10, rs.getMetaData().getPrecision(3));
        assertFalse(rs.next());
        // The engine's result set may be closed twice.
        EloquaStatement es = connection.createStatement().unwrap(EloquaStatement.class);
        EloquaResultSet ers = es.connection.executeQuery(es, es.connection.prepare("SELECT id FROM CONTACT"), new Object[0], 0);
        ers.close();
        ers.close();

        // A WHERE that SearchQueryBuilder can express goes to the service as search; one it can't
        // gives the same rows from a full read.
        List<String> reads = reads("SELECT firstName FROM CONTACT WHERE country = 'Spain'", List.of("Carla"));
        // The pushed read carries a search query parameter that names country.
        assertTrue(reads.stream().anyMatch(r -> r.contains("search=country")), reads.toString());
        reads = reads("SELECT firstName FROM CONTACT WHERE UPPER(country) = 'SPAIN'", List.of("Carla"));
        // UPPER around the column cannot go into a search, so contacts are read with no search
        // parameter and the engine filters them, still giving Carla.
        assertTrue(!reads.isEmpty() && reads.stream().noneMatch(r -> r.contains("search=")), reads.toString());

        // Sorted by lastName descending, the first two rows are Dan and Bob.
        assertEquals(List.of("Dan", "Bob"), query("SELECT firstName FROM CONTACT ORDER BY lastName DESC LIMIT 2"));
        assertEquals(List.of("5"), query("SELECT COUNT(*) FROM CONTACT"));
        assertEquals(List.of("4"), query("SELECT COUNT(*) FROM CONTACT WHERE country = 'United States'"));
        // A ? bound with setString is compared like a literal, so only Dan's email comes back.
        PreparedStatement ps = connection.prepareStatement("SELECT emailAddress FROM CONTACT WHERE firstName = ?");
        ps.setString(1, "Dan");
        assertEquals(List.of("dan.wu@example.com"), column(ps.executeQuery(), 1));

        Statement st = connection.createStatement();
        assertEquals("Unknown table: NOPE", assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM NOPE")).getMessage());
        SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT shoeSize FROM CONTACT"));
        assertEquals("Unknown column: shoeSize", e.getMessage());
        // Unknown columns carry the standard SQLSTATE 42S22, and syntax errors 42000.
        assertEquals("42S22", e.getSQLState());
        e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM CONTACT WHERE"));
        // The statement is 27 characters long, so position 28 is just past its end, where a value
        // was still expected.
        assertEquals("Syntax error at position 28: expected a value, a column or ? but found the end of the statement", e.getMessage());
        assertEquals("42000", e.getSQLState());
    }

    @Test
    void pushedAndLocalConditionsGiveTheSameRows() throws Exception {
        // IS NULL passes the search check but adds no search term: the engine still applies it.
        assertEquals(List.of("Eve"), query("SELECT firstName FROM CONTACT WHERE title IS NULL AND country = 'United States'"));
        assertEquals(List.of("Ann", "Carla"), query("SELECT firstName FROM CONTACT WHERE city = 'Boston' OR city = 'Madrid'"));
        // An OR across city and country cannot be sent as one search, yet it returns the same two
        // rows as the OR on city alone.
        assertEquals(List.of("Ann", "Carla"), query("SELECT firstName FROM CONTACT WHERE city = 'Boston' OR country = 'Spain'"));
        // The text dates are compared with the timestamp column; Carla falls inside the range, and
        // NOT country = 'Spain' removes her, leaving Bob and Dan.
        assertEquals(List.of("Bob", "Dan"), query("SELECT firstName FROM CONTACT WHERE createdAt > '2024-01-10' AND createdAt < '2024-02-20' "
                + "AND NOT country = 'Spain'"));
        // '_a%' needs an a in second place, which Carla and Dan have, and the IN list keeps only
        // ids 2 to 4.
        assertEquals(List.of("Carla", "Dan"), query("SELECT firstName FROM CONTACT WHERE firstName LIKE '_a%' AND id IN (2, 3, 4)"));
        // Each of the rows read is still tested: the pushed part may match more than SQL does.
        assertEquals(List.of(), query("SELECT firstName FROM CONTACT WHERE country = 'spain'"));
        // The bulk reader gives the same answer.
        ResultSet rs = connect(standIn.port(), "").createStatement().executeQuery("SELECT firstName, createdAt FROM CONTACT WHERE country = 'Spain'");
        assertTrue(rs.next());
        assertEquals("Carla", rs.getString(1));
        assertEquals(Instant.parse("2024-02-02T16:00:00Z"), rs.getTimestamp(2).toInstant());
        assertFalse(rs.next());
    }

    @Test
    void orderingPutsNullsFirstAndLimitsCut() throws Exception {
        // In ascending order the null title sorts first, so Eve leads.
        assertEquals(List.of("Eve", "Dan", "Bob"), query("SELECT firstName FROM CONTACT ORDER BY title LIMIT 3"));
        // In descending order the null title sorts last, and rows with equal titles fall back to
        // firstName.
        assertEquals(List.of("Carla", "Ann", "Bob", "Dan", "Eve"), query("SELECT firstName FROM CONTACT ORDER BY title DESC, firstName"));
        assertEquals(List.of("Carla", "Bob", "Dan"), query("SELECT firstName FROM CONTACT ORDER BY accountId DESC, createdAt LIMIT 3"));
        Statement st = connection.createStatement();
        // setMaxRows caps every result at two rows: LIMIT 4 still gives two, and ids above 2 give
        // only Carla and Dan, not Eve.
        st.setMaxRows(2);
        assertEquals(List.of("Ann", "Bob"), column(st.executeQuery("SELECT firstName FROM CONTACT LIMIT 4"), 1));
        assertEquals(List.of("Carla", "Dan"), column(st.executeQuery("SELECT firstName FROM CONTACT WHERE id > 2"), 1));
        // LIMIT 0 returns no rows instead of being ignored.
        assertEquals(List.of(), query("SELECT firstName FROM CONTACT LIMIT 0"));
    }

    @Test
    void parametersAreBoundByPosition() throws Exception {
        PreparedStatement ps = connection.prepareStatement(
                "SELECT firstName, UPPER(lastName) FROM CONTACT WHERE createdAt >= ? AND country IN (?, 'Nowhere') ORDER BY firstName");
        ps.setTimestamp(1, Timestamp.from(Instant.parse("2024-02-02T16:00:00Z")));
        // With parameter 2 unset, executing fails with SQLSTATE 07002; parameter 1 stays bound for
        // the next run.
        SQLException e = assertThrows(SQLException.class, ps::executeQuery);
        assertEquals("07002", e.getSQLState());
        ps.setString(2, "Spain");
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals("DIAZ", rs.getString(2));
        assertFalse(rs.next());
        // Rebinding only parameter 2 reuses the earlier timestamp, which leaves Dan and Eve among
        // the United States rows.
        ps.setString(2, "United States");
        assertEquals(List.of("Dan", "Eve"), column(ps.executeQuery(), 1));
        // Index 3 is past the two placeholders and is refused when it is bound, with 07009.
        assertEquals("07009", assertThrows(SQLException.class, () -> ps.setInt(3, 1)).getSQLState());
        assertThrows(SQLException.class, () -> connection.prepareStatement("SELECT FROM CONTACT"));
        // A plain Statement cannot bind the ?, so it fails with the same 07002.
        assertEquals("07002", assertThrows(SQLException.class, () -> query("SELECT * FROM CONTACT WHERE id = ?")).getSQLState());
    }
}
