/*
 * Tests the bulk loader a connection's engine creates, which loads the rows of a source SELECT
 * into another table on the service StandIn runs. All tests share one service and one connection
 * opened with enableBulkApi=false. job() prepares a loader from a target table, a column spec and
 * a source query, and query() reads two columns back as text. The tests check the returned row
 * count, the source row numbers in errorRows, the log text, and which rows the target table holds
 * afterwards.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.StandIn;
import com.ibm.fluidquery.jdbc.eloquabase.BulkLoader;
import com.ibm.fluidquery.jdbc.eloquabase.DriverConnection;
import com.ibm.fluidquery.jdbc.eloquabase.RowSource;
import com.ibm.fluidquery.jdbc.eloqua.SelectTest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** BulkInsertJob, the connection's bulk loader, loads the rows of a SELECT into a table through the engine's BULK job on the stand-in. */
public class BulkInsertJobTest {
    static StandIn standIn;
    static Connection connection;

    @BeforeAll
    static void start() throws Exception {
        standIn = StandIn.start();
        // Connects through SelectTest's helper to the shared service's port.
        connection = SelectTest.connect(standIn.port(), "enableBulkApi=false");
    }

    @AfterAll
    static void stop() throws Exception {
        // The service is stopped in finally, so the process ends even if closing the connection
        // throws.
        try {
            connection.close();
        } finally {
            standIn.close();
        }
    }

    static BulkLoader job(String table, String columns, String source) throws SQLException {
        // Unwrapping to DriverConnection reaches the engine that creates the loader for the table.
        BulkLoader job = connection.unwrap(DriverConnection.class).getEngine().createBulkLoader(table);
        job.columnSpec = columns;
        // With -1 a refused row does not stop the load, as refusedRowsAreReportedByTheirNumbers
        // shows; the limit test sets 1 and 0.
        job.errorLimit = -1;
        // The source rows come from a result set on the same connection, and that statement is
        // left open here.
        job.rows = new RowSource(connection.createStatement().executeQuery(source));
        return job;
    }

    static List<String> query(String sql) throws SQLException {
        ResultSet rs = connection.createStatement().executeQuery(sql);
        List<String> rows = new ArrayList<>();
        while (rs.next())
            rows.add(rs.getString(1) + " " + rs.getString(2));
        return rows;
    }

    @Test
    void bulkLoadJob() throws Exception {
        // Source and target columns pair up by position: the name, the created time as startAt,
        // and the score as budgetedCost.
        BulkLoader job = job("CAMPAIGN", "(name, startAt, budgetedCost)", "SELECT lastName, createdAt, Score FROM CONTACT");
        // This is set below the five rows loaded.
        job.batchLimit = 2;
        assertEquals(5, job.load());
        // Scores come back as doubles such as 88.0, and a missing score loads as null.
        assertEquals(List.of("Adams null", "Diaz 88.0", "Lee 42.0", "Smith 17.0", "Wu 5.0"),
                query("SELECT name, budgetedCost FROM CAMPAIGN WHERE name IN ('Lee', 'Smith', 'Diaz', 'Wu', 'Adams') ORDER BY name"));
        ResultSet rs = connection.createStatement().executeQuery("SELECT startAt FROM CAMPAIGN WHERE name = 'Lee'");
        assertTrue(rs.next());
        // The source timestamp arrives as the same instant in the target column.
        assertEquals(Instant.parse("2024-01-05T14:00:00Z"), rs.getTimestamp(1).toInstant());
    }

    @Test
    void refusedRowsAreReportedByTheirNumbers() throws Exception {
        BulkLoader job = job("ACCOUNT", "(name, city)", "SELECT title, city FROM CONTACT ORDER BY id");
        job.log = new StringWriter();
        // Five source rows give four loaded: row 5 is refused, and row numbers count from 1 in
        // source order.
        assertEquals(4, job.load());
        assertEquals(List.of(5L), job.errorRows);
        // Log entries end lines with CRLF.
        assertTrue(job.log.toString().contains("Row number=5\r\n"), job.log.toString());
        assertTrue(job.log.toString().contains("Message=INSERT Failed! Column name cannot be set to 'Null' value."), job.log.toString());
        assertEquals(List.of("CTO Boston", "Buyer Chicago", "Engineer Madrid", "Analyst San Francisco"),
                query("SELECT name, city FROM ACCOUNT WHERE id > 3 ORDER BY id"));
    }

    @Test
    void theErrorLimitStopsTheLoad() throws Exception {
        // Eve's title is NULL and loads; the next two are no numbers: one is tolerated, the second stops the load.
        BulkLoader job = job("CAMPAIGN", "(name, budgetedCost)", "SELECT firstName, title FROM CONTACT ORDER BY title");
        // With a limit of 1, error row 2 is tolerated and error row 3 exceeds the limit, so the
        // load throws with SQLState HY000 and errorRows lists both.
        job.errorLimit = 1;
        job.batchLimit = 1;
        SQLException e = assertThrows(SQLException.class, job::load);
        assertEquals("HY000", e.getSQLState());
        assertEquals(List.of(2L, 3L), job.errorRows);
        // The row loaded before the stop stays in the table; the rows that failed are absent.
        assertEquals(List.of("Eve null"), query("SELECT name, budgetedCost FROM CAMPAIGN WHERE name IN ('Eve', 'Dan', 'Bob')"));

        // A row the service refuses counts as well: Eve's NULL title as an account's name stops a load that tolerates none.
        BulkLoader accounts = job("ACCOUNT", "(name, city)", "SELECT title, city FROM CONTACT ORDER BY title");
        // With a limit of 0, the first row the service refuses, row 1, stops the load by itself.
        accounts.errorLimit = 0;
        accounts.batchLimit = 1;
        assertEquals("HY000", assertThrows(SQLException.class, accounts::load).getSQLState());
        assertEquals(List.of(1L), accounts.errorRows);
    }
}
