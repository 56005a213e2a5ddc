package com.ibm.fluidquery.jdbc.eloqua;

import com.ibm.fluidquery.StandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** INSERT, UPDATE and DELETE through DriverManager on the stand-in, read back with SELECT. */
public class WriteTest {
    static StandIn standIn;
    static Connection connection;

    @BeforeAll
    static void start() throws Exception {
        standIn = StandIn.start();
        connection = SelectTest.connect(standIn.port(), "enableBulkApi=false");
    }

    static List<String> query(String sql) throws SQLException {
        return SelectTest.column(connection.createStatement().executeQuery(sql), 1);
    }

    @AfterAll
    static void stop() throws Exception {
        try {
            connection.close();
        } finally {
            standIn.close();
        }
    }

    @Test
    void insertUpdateAndDeleteAreReadBack() throws Exception {
        Statement st = connection.createStatement();
        // The custom field Score is written in the same INSERT as the standard fields and reads
        // back as 7.
        assertEquals(1, st.executeUpdate("INSERT INTO CONTACT (emailAddress, firstName, Score) VALUES ('zoe@example.com', 'Zoe', 7)"));
        assertEquals(List.of("7"), query("SELECT Score FROM CONTACT WHERE emailAddress = 'zoe@example.com' AND firstName = 'Zoe'"));

        PreparedStatement ps = connection.prepareStatement("UPDATE CONTACT SET city = ?, LastPurchase = ? WHERE country = ? AND firstName <> 'Dan'");
        ps.setString(1, "Austin");
        ps.setTimestamp(2, Timestamp.from(Instant.parse("2024-05-01T12:00:00Z")));
        ps.setString(3, "United States");
        // Of the four United States contacts, excluding Dan leaves three: Ann, Bob and Eve.
        assertEquals(3, ps.executeUpdate());
        assertEquals(List.of("Ann", "Bob", "Eve"), query("SELECT firstName FROM CONTACT WHERE city = 'Austin' ORDER BY firstName"));
        ResultSet rs = connection.createStatement().executeQuery("SELECT LastPurchase FROM CONTACT WHERE firstName = 'Eve'");
        assertTrue(rs.next());
        assertEquals(Instant.parse("2024-05-01T12:00:00Z"), rs.getTimestamp(1).toInstant());

        // execute returns false for a DELETE, and the count comes from getUpdateCount: the three
        // Austin rows plus Zoe make 4.
        assertFalse(st.execute("DELETE FROM CONTACT WHERE city = 'Austin' OR firstName = 'Zoe'"));
        assertEquals(4, st.getUpdateCount());
        // Of the five original contacts and Zoe, only Carla and Dan remain.
        assertEquals(List.of("Carla", "Dan"), query("SELECT firstName FROM CONTACT"));

        ps = connection.prepareStatement("INSERT INTO CONTACT (emailAddress, firstName) VALUES (?, ?)");
        for (String name : List.of("Yan", "Xia")) {
            ps.setString(1, name + "@example.com");
            ps.setString(2, name);
            ps.addBatch();
        }
        // Each batched parameter set inserts one row, so executeBatch reports 1 for each.
        assertArrayEquals(new int[] { 1, 1 }, ps.executeBatch());
        assertEquals(List.of("Carla", "Dan", "Xia", "Yan"), query("SELECT firstName FROM CONTACT ORDER BY firstName"));
        st.addBatch("UPDATE CONTACT SET title = 'Chef' WHERE firstName LIKE '%a%'");
        st.addBatch("DELETE FROM CONTACT WHERE firstName = 'Yan'");
        // Counts follow the order the statements were added: '%a%' matches Carla, Dan, Xia and
        // Yan, giving 4, and then the DELETE removes Yan, giving 1.
        assertArrayEquals(new int[] { 4, 1 }, st.executeBatch());
        // The three rows left all carry the new title.
        assertEquals(List.of("Chef", "Chef", "Chef"), query("SELECT title FROM CONTACT"));
    }

    @Test
    void refusedRowsComeBackAsTheirErrors() throws Exception {
        SQLException e = assertThrows(SQLException.class,
                () -> connection.createStatement().executeUpdate("INSERT INTO ACCOUNT (city) VALUES ('Oslo')"));
        // The service's own refusal text is carried in the SQLException message.
        assertTrue(e.getMessage().contains("Field name is required"), e.getMessage());

        PreparedStatement ps = connection.prepareStatement("INSERT INTO ACCOUNT (name, city) VALUES (?, 'Oslo')");
        ps.setString(1, "Fjord AS");
        ps.addBatch();
        ps.setString(1, null);
        ps.addBatch();
        // The second row has a null name and is refused, but the first is still inserted; the
        // counts mark them 1 and EXECUTE_FAILED.
        BatchUpdateException b = assertThrows(BatchUpdateException.class, ps::executeBatch);
        assertArrayEquals(new int[] { 1, Statement.EXECUTE_FAILED }, b.getUpdateCounts());
        assertEquals(List.of("Fjord AS"), query("SELECT name FROM ACCOUNT WHERE city = 'Oslo'"));
        Statement st = connection.createStatement();
        st.addBatch("UPDATE ACCOUNT SET city = 'Bergen' WHERE name = 'Fjord AS'");
        st.addBatch("UPDATE ACCOUNT SET Revenue = 'lots' WHERE name = 'Fjord AS'");
        st.addBatch("DELETE FROM ACCOUNT WHERE name = 'Fjord AS'");
        b = assertThrows(BatchUpdateException.class, st::executeBatch);
        // Here the failing second statement ends the batch: only the first count is reported and
        // the DELETE never runs, so Fjord AS is still found with city Bergen.
        assertArrayEquals(new int[] { 1 }, b.getUpdateCounts());
        assertEquals(List.of("Bergen"), query("SELECT city FROM ACCOUNT WHERE name = 'Fjord AS'"));

        // A connection with the bulk API left on refuses a DELETE on the activity table as
        // read-only; try-with-resources closes it.
        try (Connection bulk = SelectTest.connect(standIn.port(), "")) {
            e = assertThrows(SQLException.class, () -> bulk.createStatement().executeUpdate("DELETE FROM ACTIVITY_EmailOpen WHERE contactId = 1"));
            assertEquals("The table ACTIVITY_EmailOpen is marked read-only.", e.getMessage());
        }
    }
}
