package com.ibm.fluidquery.jdbc.eloqua;

import com.ibm.fluidquery.StandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/** SELECT through the Bulk API by DriverManager: custom objects, ACTIVITY_ tables, bulk-only columns. */
public class BulkSelectTest {
    static StandIn standIn;
    static Connection connection;
    /** The export definitions the driver logs as it posts them. */
    static final List<String> exports = new ArrayList<>();
    static final Logger LOG = Logger.getLogger("com.ibm.fluidquery");
    static final Handler CAPTURE = new Handler() {
        public void publish(LogRecord r) {
            if (r.getMessage().startsWith("BulkReader.filter"))
                exports.add(r.getMessage());
        }
        public void flush() {
        }
        public void close() {
        }
    };

    @BeforeAll
    static void start() throws Exception {
        standIn = StandIn.start();
        LOG.setLevel(Level.CONFIG);
        LOG.addHandler(CAPTURE);
        connection = connect(standIn, "");
    }

    @AfterAll
    static void stop() throws Exception {
        LOG.removeHandler(CAPTURE);
        LOG.setLevel(null);
        try {
            connection.close();
        } finally {
            standIn.close();
        }
    }

    static Connection connect(StandIn on, String attributes) throws SQLException {
        return SelectTest.connect(on.port(), "customobjectprefix=co;" + attributes);
    }

    static List<String> column(ResultSet rs) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next())
            values.add(rs.getString(1));
        rs.close();
        return values;
    }

    /** The first column of the SQL's rows; the export definitions it posted are then in exports. */
    static List<String> query(String sql) throws SQLException {
        exports.clear();
        return column(connection.createStatement().executeQuery(sql));
    }

    /** The stand-in's Bulk API requests since the given count, once one containing last has come (it prints them a little later). */
    static List<String> bulkRequests(StandIn on, int before, String last) throws InterruptedException {
        for (int i = 0; i < 50 && on.requests().stream().skip(before).noneMatch(r -> r.contains(last)); i++)
            Thread.sleep(100);
        return on.requests().stream().skip(before).filter(r -> r.contains("/Bulk/"))
                .map(r -> r.replaceFirst(" -> .*", "")).toList();
    }

    static final List<String> EXPORT_CYCLE = List.of("POST customObjects/exports", "POST syncs", "GET syncs", "GET syncs/logs",
            "GET syncs/data", "DELETE syncs", "DELETE customObjects/exports");

    /** The requests of the last export of a custom object (earlier tests' last lines may come first). */
    static List<String> lastExportCycle(int before) throws InterruptedException {
        List<String> requests = bulkRequests(standIn, before, "DELETE /API/Bulk/2.0/customObjects/7/exports/").stream()
                .map(r -> r.replaceAll("/API/Bulk/2.0/|/\\d+|\\?.*", "")).toList();
        return requests.subList(Math.max(0, requests.size() - 7), requests.size());
    }

    static int errorCode(Connection c, String sql) {
        return assertThrows(SQLException.class, () -> c.createStatement().executeQuery(sql)).getErrorCode();
    }

    @Test
    void customObjectsActivitiesAndBulkOnlyColumnsAreReadThroughExports() throws Exception {
        int before = standIn.requests().size();
        ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM CO_Orders");
        assertTrue(rs.next());
        assertEquals(1L, rs.getLong("id"));
        assertEquals(1L, rs.getLong("contactid"));
        assertEquals("250.5", rs.getBigDecimal("Amount").toPlainString());
        assertEquals(Instant.parse("2024-01-20T05:00:00Z"), rs.getTimestamp("OrderDate").toInstant());
        assertTrue(rs.getBoolean("Shipped"));
        List<String> numbers = new ArrayList<>(List.of(rs.getString("OrderNumber")));
        while (rs.next())
            numbers.add(rs.getString("OrderNumber"));
        assertEquals(List.of("SO-1001", "SO-1002", "SO-1003", "SO-1004, rush"), numbers);
        rs.close();
        // One export and its sync, read as CSV, then both deleted, also when a LIMIT stops the read early.
        assertEquals(EXPORT_CYCLE, lastExportCycle(before));
        before = standIn.requests().size();
        assertEquals(List.of("1"), query("SELECT id FROM CO_Orders LIMIT 1"));
        assertEquals(EXPORT_CYCLE, lastExportCycle(before));

        // An ACTIVITY_ table with a date condition; a bulk-only column of CONTACT.
        assertEquals(List.of("5", "6"), query("SELECT id FROM ACTIVITY_EmailOpen WHERE createdAt > '2024-02-01'"));
        assertEquals(List.of("1", "2"), query("SELECT contactIDExt FROM CONTACT LIMIT 2"));
        assertTrue(exports.get(0).contains("\"fields\":{\"C000\":\"{{Contact.Field(ContactIDExt)}}\"}"), exports.toString());
    }

    @Test
    void conditionsBulkCanExpressArePushedTheRestAppliedHere() throws Exception {
        assertEquals(List.of("1", "3"), query("SELECT id FROM CO_Orders WHERE Amount > 100"));
        assertTrue(exports.get(0).contains("\"filter\":\"'{{CustomObject[7].Field[302]}}'>'100'\""), exports.toString());
        assertEquals(List.of("2"), query("SELECT id FROM CO_Orders WHERE UPPER(OrderNumber) = 'SO-1002'"));
        assertFalse(exports.get(0).contains("\"filter\""), exports.toString());
        // Of an AND, the part bulk can express goes down; the rest is applied to the rows read.
        assertEquals(List.of("1"), query("SELECT id FROM CO_Orders WHERE Amount > 100 AND OrderNumber LIKE '%1' OR Amount = 99 AND contactid = 1"));
        assertEquals(List.of("3"), query("SELECT id FROM CO_Orders WHERE Amount > 100 AND UPPER(OrderNumber) LIKE '%3'"));
        assertTrue(exports.get(0).contains("'{{CustomObject[7].Field[302]}}'>'100'"), exports.toString());

        // An ACTIVITY_ date goes down as US/Eastern time: 12:30 UTC is 07:30 there.
        PreparedStatement ps = connection.prepareStatement("SELECT id FROM ACTIVITY_EmailOpen WHERE createdAt >= ?");
        ps.setTimestamp(1, Timestamp.from(Instant.parse("2024-02-20T12:30:00Z")));
        exports.clear();
        assertEquals(List.of("5", "6"), column(ps.executeQuery()));
        assertEquals(1, exports.size(), exports.toString());
        assertTrue(exports.get(0).contains("\"filter\":\"'{{Activity.Type}}'='EmailOpen' AND ('{{Activity.CreatedAt}}'>='2024-02-20 07:30:00.000')\""),
                exports.toString());
        // An OR on an activity table is not pushed: the activity ids are read block by block.
        assertEquals(List.of("1", "6"), query("SELECT id FROM ACTIVITY_EmailOpen WHERE id = 1 OR contactId = 4"));
        assertTrue(exports.size() > 1 && exports.get(0).contains("\"filter\":\"'{{Activity.Type}}'='EmailOpen' AND '{{Activity.Id}}'<='"),
                exports.toString());
        // Each block has its own pages: with blocks of 50000 ids, activity 60000 is in the second.
        try (Connection blocks = connect(standIn, "bulkActivitySlack=99")) {
            assertEquals(List.of("4", "8", "60000"), column(blocks.createStatement().executeQuery("SELECT id FROM ACTIVITY_FormSubmit")));
        }
    }

    @Test
    void pagesOfCsvAreReadInTurn() throws Exception {
        try (StandIn own = StandIn.start(); Connection c = connect(own, "bulkPageSize=100")) {
            HttpClient http = HttpClient.newHttpClient();
            String auth = "Basic " + Base64.getEncoder().encodeToString("TestCo\\alice:secret".getBytes());
            for (int i = 0; i < 100; i++)
                http.send(HttpRequest.newBuilder(URI.create("https://localhost:" + own.port() + "/API/REST/2.0/data/customObject/7/instance"))
                        .header("Authorization", auth).POST(HttpRequest.BodyPublishers.ofString(
                                "{\"fieldValues\":[{\"id\":\"301\",\"value\":\"X-" + i + "\"}]}")).build(), HttpResponse.BodyHandlers.discarding());
            int before = own.requests().size();
            List<String> ids = column(c.createStatement().executeQuery("SELECT id FROM CO_Orders"));
            assertEquals(104, ids.size());
            assertEquals("104", ids.get(103));
            List<String> data = bulkRequests(own, before, "DELETE /API/Bulk/2.0/customObjects/7/exports/").stream().filter(r -> r.contains("/data?")).toList();
            assertEquals(2, data.size(), data.toString());
            assertTrue(data.get(1).contains("offset=100&limit=100"), data.toString());
        }
    }

    @Test
    void bulkOnlyReadsAreRefusedAsTheSettingsSay() throws Exception {
        try (Connection noBulk = connect(standIn, "enableBulkApi=false;failOnIncompleteData=true");
                Connection strict = connect(standIn, "failOnIncompleteData=true")) {
            assertEquals(10100, errorCode(noBulk, "SELECT * FROM CO_Orders"));
            // contactIDExt is read only through bulk, accountName only through the REST API.
            assertEquals(10101, errorCode(noBulk, "SELECT id, contactIDExt FROM CONTACT"));
            assertEquals(10102, errorCode(strict, "SELECT accountName, contactIDExt FROM CONTACT"));
            // Without failOnIncompleteData, CONTACT is then read through the REST API and the bulk-only column is NULL.
            ResultSet rs = connection.createStatement().executeQuery("SELECT accountName, contactIDExt FROM CONTACT WHERE id = 1");
            assertTrue(rs.next());
            assertEquals("Acme Corp", rs.getString(1));
            assertNull(rs.getString(2));
        }
    }
}
