package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.ibm.fluidquery.StandIn;
import com.ibm.fluidquery.eloquaphoenix.api.AbstractResultReader;
import com.ibm.fluidquery.eloquaphoenix.api.AbstractSessionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.PageWindow;
import com.ibm.fluidquery.eloquaphoenix.api.SessionSettings;
import com.ibm.fluidquery.eloquaphoenix.api.TableCollection;
import com.ibm.fluidquery.eloquaphoenix.api.io.BatchRequest;
import com.ibm.fluidquery.eloquaphoenix.api.io.ExecutionContext;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.DriverRegistry;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.eloquaphoenix.api.query.AndNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.Comparison;
import com.ibm.fluidquery.eloquaphoenix.api.query.EmptyNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.InNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.NotNullNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.OrNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.Query;
import com.ibm.fluidquery.eloquaphoenix.api.query.QueryNode;
import com.ibm.fluidquery.eloquaphoenix.api.type.DateTimeValue;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ApiEndpoint;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.DefaultTable;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.EloquaField;
import com.ibm.fluidquery.eloquaphoenix.sql.ConfigLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.*;

/** The adapter's catalog, reader choice, reads and writes against the stand-in. */
public class EloquaAdapterTest {
    /**
     * One driver instance is registered and reused for the metadata provider and every session.
     */
    static final EloquaDriver DRIVER = new EloquaDriver();
    static StandIn standIn;
    static TableCollection catalog;

    @BeforeAll
    static void start() throws Exception {
        standIn = StandIn.start();
        // The driver is paired with EloquaSessionTemplate before any provider or session is
        // created from it.
        DriverRegistry.register(DRIVER, EloquaSessionTemplate.INSTANCE);
        EloquaMetadataProvider provider = (EloquaMetadataProvider) DRIVER.createMetadataProvider(null,
                EloquaSettings.INSTANCE.resolve(DRIVER, props("customobjectprefix", "co", "fetchoptionlists", "true")));
        provider.populateMetadata(session());
        // Only the first table collection is kept, and every table lookup below goes through it.
        catalog = provider.getTables().get(0);
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    static Properties props(String... keyValues) {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2)
            p.setProperty(keyValues[i], keyValues[i + 1]);
        return p;
    }

    /** An authenticated statement session, as the JDBC layer makes one, with extra options. */
    static EloquaTable session(String... keyValues) {
        Properties p = props("serverName", "localhost:" + standIn.port(), "company", "TestCo", "user", "alice", "password", "secret");
        // putAll runs after the defaults, so pairs in keyValues replace them.
        p.putAll(props(keyValues));
        AbstractSessionFactory pool = DRIVER.createSessionFactory();
        // The context only has to hand back the session pool; it returns null for the current
        // statement and the settings.
        ExecutionContext context = new ExecutionContext() {
            public AbstractSessionFactory getSessionPool() {
                return pool;
            }

            public ConfigLoader getCurrentStatement() {
                return null;
            }

            public SessionSettings getSettings() {
                return null;
            }
        };
        ConnectionOptions options = EloquaSessionTemplate.INSTANCE.resolve(DRIVER, p);
        EloquaTable s = (EloquaTable) DRIVER.createSession(context, options, options, null);
        // The session is authenticated before it is returned, so callers can read straight away.
        s.authenticate();
        return s;
    }

    static TableMetadata table(String name) {
        return catalog.findTable(name);
    }

    static Query query(TableMetadata table, String... columns) {
        Query q = new Query(table);
        for (String c : columns)
            q.addColumn(table.findColumn(c));
        return q;
    }

    static QueryNode column(TableMetadata table, String name) {
        // EmptyNode wraps a column so it can stand as an operand in Comparison and the other
        // nodes.
        return new EmptyNode(table.findColumn(name));
    }

    /**
     * Reads every row by zero-based column index and then closes the reader, which for bulk reads
     * also removes the export, as tested below.
     */
    static List<List<Object>> rows(AbstractResultReader reader, int columns) throws AuthException {
        List<List<Object>> rows = new ArrayList<>();
        while (reader.next()) {
            List<Object> row = new ArrayList<>();
            for (int i = 0; i < columns; i++)
                row.add(reader.getValue(i));
            rows.add(row);
        }
        reader.close();
        return rows;
    }

    static EloquaField field(TableMetadata table, String name) {
        // The cast requires the column's field to be an EloquaField, which carries the attributes
        // checked below.
        return (EloquaField) table.findColumn(name).getField();
    }

    @Test
    void catalogHasStandardTablesCustomObjectsAndFields() {
        assertEquals("ELOQUA", catalog.getCatalog());
        for (String t : new String[] { "Account", "Contact", "Campaign", "ACTIVITY_EmailOpen" })
            assertNotNull(table(t), t);
        TableMetadata orders = table("CO_Orders");
        assertEquals("true", ((DefaultTable) orders).getAttribute("isCustomObject"));
        // The custom object's resource path carries its id, 7, which also appears in each field's
        // query attribute.
        assertEquals("customObjects/7", ((DefaultTable) orders).getResourcePath());
        assertEquals(6, orders.getColumns().length);
        // The query attribute has the same form as the field name in the export reader's column
        // map in records.
        assertEquals("CustomObject[7].Field[302]", field(orders, "Amount").getAttribute("query"));
        // Custom fields join the standard ones; option lists size the text (Central: 7).
        assertEquals("text(7)", field(table("Contact"), "Region").getDataType().getName());
        assertEquals("CONTACT.Field[101]", field(table("Contact"), "Region").getAttribute("query"));
        // The Newsletter field's true attribute holds the option text that stands for true.
        assertEquals("Yes", field(table("Contact"), "Newsletter").getAttribute("true"));
        // Custom fields also join the Account and Campaign tables.
        assertNotNull(table("Account").findColumn("Revenue"));
        assertNotNull(table("Campaign").findColumn("Channel"));
    }

    @Test
    void readerChoiceFollowsDepthsLimitsAndBulkSettings() {
        EloquaTable s = session();
        Query contacts = query(table("CONTACT"), "id", "emailAddress", "Region");
        // With no window the session picks BulkReader; adding a ten-row window makes the same
        // query use PagedJsonReader.
        assertInstanceOf(BulkReader.class, s.createReader(contacts, 0, false));
        contacts.setWindow(new PageWindow(0, 10));
        assertInstanceOf(PagedJsonReader.class, s.createReader(contacts, 0, false));
        // The activity table is read in bulk as well.
        assertInstanceOf(BulkReader.class, s.createReader(query(table("ACTIVITY_EmailOpen"), "id"), 0, false));

        EloquaTable noBulk = session("enableBulkApi", "false");
        assertInstanceOf(PagedJsonReader.class, noBulk.createReader(query(table("CONTACT"), "id", "emailAddress"), 0, false));
        // With bulk turned off, contacts fall back to paging, but CO_Orders cannot be read at all,
        // and createReader throws AuthException with code 10100.
        assertEquals(10100, assertThrows(AuthException.class,
                () -> noBulk.createReader(query(table("CO_Orders"), "id"), 0, false)).getErrorCode());

        // A page-only column with a bulk-only one: neither reader returns both.
        DefaultTable mixed = new DefaultTable(null, "MIXED", new ApiEndpoint[] { new ApiEndpoint(null, "/data/contacts", false) });
        ArrayList<ColumnMetadata> columns = new ArrayList<>();
        columns.add(new EloquaField(mixed, "a", ",text,,,depth=m"));
        columns.add(new EloquaField(mixed, "b", ",text,,,depth=b"));
        mixed.addColumns(columns);
        // With failOnIncompleteData set, the column no reader can return becomes an error: code
        // 10102 when bulk is allowed, 10101 when only paging is.
        assertEquals(10102, assertThrows(AuthException.class,
                () -> session("failOnIncompleteData", "true").createReader(query(mixed, "a", "b"), 0, false)).getErrorCode());
        assertEquals(10101, assertThrows(AuthException.class,
                () -> session("failOnIncompleteData", "true", "enableBulkApi", "false").createReader(query(mixed, "a", "b"), 0, false))
                .getErrorCode());
    }

    @Test
    void pagedReadSearchesAndPages() throws Exception {
        // Even with wsfetchsize at 2, all four matching rows must come back in id order.
        EloquaTable s = session("wsfetchsize", "2");
        TableMetadata contact = table("CONTACT");
        Query q = query(contact, "id", "emailAddress", "Region", "createdAt");
        // Comparison takes an operator code, then the column node, then the value.
        q.setCondition(new Comparison(21, column(contact, "country"), "United States"));
        q.setWindow(new PageWindow(0, 100));
        AbstractResultReader reader = s.createReader(q, 0, false);
        assertInstanceOf(PagedJsonReader.class, reader);
        List<List<Object>> rows = rows(reader, 4);
        assertEquals(List.of(1L, 2L, 4L, 5L), rows.stream().map(r -> r.get(0)).toList());
        // Region, a custom field, reads as its option text.
        assertEquals(List.of("ann.lee@example.com", "East"), rows.get(0).subList(1, 3));
        // Timestamps come back from the reader as DateTimeValue, not as java.sql types.
        assertInstanceOf(DateTimeValue.class, rows.get(0).get(3));

        // A term the search can't hold is left out: under AND the rest still filter, under OR
        // (here LIKE with _) the range branch goes too, so Diaz is read for the engine to test.
        q.setCondition(new AndNode(new Comparison(21, column(contact, "country"), "Spain"),
                new Comparison(21, column(contact, "lastName"), "O'Hara")));
        // The reader returns what the search matched and does not test the dropped term, so Carla
        // (id 3) comes back even though the last-name term would reject her.
        assertEquals(List.of(3L), rows(s.createReader(q, 0, false), 1).stream().map(r -> r.get(0)).toList());
        q.setCondition(new OrNode(new Comparison(23, column(contact, "lastName"), "M"),
                new Comparison(27, column(contact, "lastName"), "D_az")));
        // Once one branch of the OR is dropped, the whole OR goes, so all five contacts are read.
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L), rows(s.createReader(q, 0, false), 1).stream().map(r -> r.get(0)).toList());
        // A window of no rows reads none.
        q.setWindow(new PageWindow(0, 0));
        assertEquals(List.of(), rows(s.createReader(q, 0, false), 1));
        // A list column whose value is not an array, such as null, reads as that value, and the fields
        // after it are still read.
        DefaultTable lists = new DefaultTable(null, "LISTS", new ApiEndpoint[] { new ApiEndpoint(null, "/data/contacts", false) });
        ArrayList<ColumnMetadata> columns = new ArrayList<>();
        columns.add(new EloquaField(lists, "id", ",long,p,,depth=m"));
        columns.add(new EloquaField(lists, "title", ",text,a,,depth=m"));
        columns.add(new EloquaField(lists, "city", ",text,,,depth=m"));
        lists.addColumns(columns);
        Query l = query(lists, "id", "title", "city");
        l.setWindow(new PageWindow(0, 100));
        rows = rows(s.createReader(l, 0, false), 3);
        assertEquals(List.of("CTO", "Boston"), rows.get(0).subList(1, 3));
        // Row 4 (id 5) has a null title and its city is still read, so a value that is not an
        // array does not stop the fields after it.
        assertEquals(Arrays.asList(5L, null, "New York"), rows.get(4));
    }

    @Test
    void bulkReadFiltersExportsAndDeletesThem() throws Exception {
        EloquaTable s = session();
        TableMetadata orders = table("CO_Orders");
        Query q = query(orders, "id", "OrderNumber", "Amount", "Shipped", "OrderDate");
        // The bulk filter keeps two orders, ids 1 and 3.
        q.setCondition(new Comparison(23, column(orders, "Amount"), new BigDecimal("100")));
        List<List<Object>> rows = rows(s.createReader(q, 0, false), 5);
        // Amount keeps the scale the service returned, 250.5, and Shipped reads as a Boolean.
        assertEquals(List.of(1L, "SO-1001", new BigDecimal("250.5"), true), rows.get(0).subList(0, 4));
        assertEquals(3L, rows.get(1).get(0));
        assertEquals(2, rows.size());

        // Stopped early by its row limit, the reader still deletes its export and sync on close.
        q.setWindow(new PageWindow(0, 1));
        int before = standIn.requests().size();
        assertEquals(1, rows(s.createReader(q, 0, false), 1).size());
        // The stand-in's request log is read as it prints it, so the last lines may come a little later.
        for (int i = 0; i < 50 && standIn.requests().stream().skip(before).filter(r -> r.startsWith("DELETE") && (r.contains("/exports/") || r.contains("/syncs/"))).count() < 2; i++)
            Thread.sleep(100);
        List<String> requests = standIn.requests().subList(before, standIn.requests().size());
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("DELETE") && r.contains("/exports/")), requests.toString());
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("DELETE") && r.contains("/syncs/")), requests.toString());

        // Bulk dates are US/Eastern local times with up to three fraction digits.
        Method parse = BulkReader.class.getDeclaredMethod("parseTimestamp", String.class);
        parse.setAccessible(true);
        BulkReader reader = (BulkReader) s.createReader(q, 0, false);
        long second = Instant.parse("2024-01-20T15:00:00Z").toEpochMilli();
        // In winter US/Eastern is five hours behind UTC, so local 10:00 is 15:00Z.
        assertEquals(second, parse.invoke(reader, "2024-01-20 10:00:00"));
        // Fraction digits are read as decimals: .5 adds 500 ms and .05 adds 50 ms.
        assertEquals(second + 500, parse.invoke(reader, "2024-01-20 10:00:00.5"));
        assertEquals(second + 50, parse.invoke(reader, "2024-01-20 10:00:00.05"));
        // A window of no rows reads none.
        q.setWindow(new PageWindow(0, 0));
        assertEquals(0, rows(s.createReader(q, 0, false), 1).size());

        // A backslash in a filter literal reaches the service as itself, not as a JSON escape.
        q.setWindow(null);
        // The Java literal holds a real backslash followed by u0031; read as a JSON escape it
        // would become 1 and match SO-1001, so zero rows shows it stayed literal.
        q.setCondition(new Comparison(21, column(orders, "OrderNumber"), "SO-100\\u0031"));
        assertEquals(0, rows(s.createReader(q, 0, false), 1).size());
    }

    /** The first column of each record of the CSV, read by an export reader of a one-column query. */
    static List<String> records(EloquaTable s, String csv) throws Exception {
        Query q = query(table("CO_Orders"), "OrderNumber");
        BulkExportReader export = new BulkExportReader(s, (BulkReader) s.createReader(q, 0, false), q,
                Map.of("C000", "CustomObject[7].Field[301]"), null, 0, false, 0, 0, 100);
        // The private reader field is replaced with a reader over the given text, so readRecord
        // parses the CSV instead of a downloaded export.
        Field reader = BulkExportReader.class.getDeclaredField("reader");
        reader.setAccessible(true);
        reader.set(export, new BufferedReader(new StringReader(csv)));
        List<String> values = new ArrayList<>();
        // readRecord returns null at the end of input, which ends the loop.
        for (String[] r; (r = export.readRecord()) != null; )
            values.add(r[0]);
        return values;
    }

    @Test
    void csvRecordsAreReadToTheEndAndEachReaderKeepsItsOwnPlace() throws Exception {
        EloquaTable s = session();
        // The last line may end without a line break, quoted or not.
        assertEquals(List.of("SO-1", "SO-2"), records(s, "SO-1\nSO-2"));
        // The quotes are removed, and a comma inside them stays part of the value.
        assertEquals(List.of("SO-1", "SO-2, rush"), records(s, "SO-1\n\"SO-2, rush\""));
        // Two readers parsing at the same time each read their own text.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            List<Future<List<String>>> reads = new ArrayList<>();
            for (String value : new String[] { "SO-1", "SO-2" })
                reads.add(pool.submit(() -> records(s, (value + "\n").repeat(200000))));
            for (int i = 0; i < 2; i++) {
                List<String> values = reads.get(i).get();
                assertEquals(200000, values.size());
                // One value from the other reader's text would fail allMatch, so the two readers
                // must not share parsing state.
                assertTrue(values.stream().allMatch(("SO-" + (i + 1))::equals));
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void batchInsertsUpdatesDeletesAndReportsRefusedRows() throws Exception {
        EloquaTable s = session();
        TableMetadata account = table("ACCOUNT");
        ColumnMetadata[] cols = { account.findColumn("id"), account.findColumn("name"), account.findColumn("Revenue") };
        // The second row has no name and should be refused; the revenue is written in exponent
        // form.
        Object[][] rows = { { null, "Hooli", new BigDecimal("1E+7") }, { null, null, null } };
        BatchRequest insert = new BatchRequest(null, account, cols, new int[] { 0 }, rows, 1);
        // The message supplier is called only when the assertion fails, to show the first error.
        assertEquals(1, s.executeBatch(insert), () -> insert.getErrors().get(0).getMessage());
        // The insert writes the new id back into rows[0][0], which the later steps use.
        long id = (Long) rows[0][0];
        assertEquals(1, insert.getErrors().size());
        // The error records the refused row's zero-based index, 1, and code 9936.
        assertEquals(1, insert.getErrors().get(0).getRow());
        assertEquals(9936, insert.getErrors().get(0).getCode());

        Object[][] update = { { id, "Hooli Inc", new BigDecimal("2.50") } };
        assertEquals(1, s.executeBatch(new BatchRequest(null, account, cols, new int[] { 0 }, update, 3)));
        Query q = query(account, "id", "name", "Revenue");
        q.setCondition(new Comparison(21, column(account, "id"), id));
        // The 2.50 that was written reads back as 2.5, and BigDecimal.equals compares scale, so
        // only 2.5 passes.
        assertEquals(List.of(List.of(id, "Hooli Inc", new BigDecimal("2.5"))), rows(s.createReader(q, 0, false), 3));

        assertEquals(1, s.executeBatch(new BatchRequest(null, account, cols, new int[] { 0 }, new Object[][] { { id, null, null } }, 2)));
        // After the third batch, no account read has that id.
        assertEquals(List.of(), rows(s.createReader(query(account, "id", "name"), 0, false), 2).stream()
                .filter(r -> r.get(0).equals(id)).toList());
    }

    @Test
    void pushDownAsEachBuilderCan() {
        EloquaTable s = session();
        TableMetadata contact = table("CONTACT");
        Query q = query(contact, "id");
        // For contacts, a comparison on one column, alone or in an OR with another on the same
        // column, can go down.
        assertTrue(s.canPushDown(q, new Comparison(21, column(contact, "country"), "Spain")));
        assertTrue(s.canPushDown(q, new OrNode(new Comparison(21, column(contact, "city"), "Boston"),
                new Comparison(21, column(contact, "city"), "Madrid"))));
        // The pattern with code 27, an OR across two columns and NotNullNode are all kept back for
        // contacts.
        assertFalse(s.canPushDown(q, new Comparison(27, column(contact, "firstName"), "A_n")));
        assertFalse(s.canPushDown(q, new OrNode(new Comparison(21, column(contact, "city"), "Boston"),
                new Comparison(21, column(contact, "country"), "Spain"))));
        assertFalse(s.canPushDown(q, new NotNullNode(column(contact, "title"))));
        // Conjuncts go down together only when each is an operator of code 71.
        assertTrue(s.canPush(q, new QueryNode[0]));
        // A null array is refused while an empty one is accepted.
        assertFalse(s.canPush(q, null));
        assertFalse(s.canPush(q, new QueryNode[] { new Comparison(21, column(contact, "country"), "Spain") }));

        TableMetadata orders = table("CO_Orders");
        Query o = query(orders, "id");
        // The custom object allows more than contacts: an OR across two columns and NotNullNode go
        // down.
        assertTrue(s.canPushDown(o, new OrNode(new Comparison(21, column(orders, "OrderNumber"), "SO-1001"),
                new Comparison(23, column(orders, "Amount"), new BigDecimal("100")))));
        assertTrue(s.canPushDown(o, new NotNullNode(column(orders, "OrderDate"))));
        // A value with an apostrophe and an InNode built with no values do not go down.
        assertFalse(s.canPushDown(o, new Comparison(21, column(orders, "OrderNumber"), "O'Brien")));
        assertFalse(s.canPushDown(o, new InNode(column(orders, "OrderNumber"))));
        TableMetadata opens = table("ACTIVITY_EmailOpen");
        // The activity table refuses even an OR on a single column.
        assertFalse(s.canPushDown(query(opens, "id"), new OrNode(new Comparison(21, column(opens, "assetId"), 10L),
                new Comparison(21, column(opens, "assetId"), 11L))));
    }
}
