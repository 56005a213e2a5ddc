/*
 * Runs the driver through JDBC connections to a local StandIn server started per test. It covers
 * text columns read as LOBs, readers, dates and times; a session recorded to files and then played
 * back; and the console helpers that print results in each output mode, run updates, print JSON
 * and clean log files.
 */
package com.ibm.fluidquery.jdbc.eloqua;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fluidquery.StandIn;
import com.ibm.fluidquery.eloquaphoenix.api.core.SqlConsoleUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** LOB reads of text, record and playback, REST events and the console helpers, through DriverManager on the stand-in. */
public class ConsoleAndLobTest {

    static Connection connect(StandIn standIn, String attributes) throws Exception {
        return connect(standIn.port(), attributes);
    }

    /**
     * Every connection here turns the Bulk API off ahead of the caller's own attributes.
     */
    static Connection connect(int port, String attributes) throws Exception {
        return SelectTest.connect(port, "enableBulkApi=false;" + attributes);
    }

    @Test
    void lobsAndDatesAndTimesHeldAsText() throws Exception {
        try (StandIn standIn = StandIn.start(); Connection c = connect(standIn, "")) {
            // The two literals come back as text columns, yet read as date, time and timestamp.
            ResultSet rs = c.createStatement().executeQuery("SELECT emailAddress, '2024-03-05', '10:20:30' FROM CONTACT WHERE id = 1");
            assertTrue(rs.next());
            String text = rs.getString(1);
            // getSubString counts from 1, so position 1 and the length give the whole text.
            assertEquals(text, rs.getClob(1).getSubString(1, text.length()));
            assertEquals(text, rs.getNClob(1).getSubString(1, text.length()));
            assertEquals(text, rs.getSQLXML(1).getString());
            char[] buf = new char[text.length()];
            try (Reader r = rs.getCharacterStream(1)) {
                assertEquals(text.length(), r.read(buf));
            }
            assertEquals(text, new String(buf));
            assertEquals(java.sql.Date.valueOf("2024-03-05"), rs.getDate(2));
            assertEquals(java.sql.Timestamp.valueOf("2024-03-05 00:00:00"), rs.getTimestamp(2));
            assertEquals(java.sql.Time.valueOf("10:20:30"), rs.getTime(3));
            // A time read as a timestamp falls on 1970-01-01.
            assertEquals(java.sql.Timestamp.valueOf("1970-01-01 10:20:30"), rs.getTimestamp(3));
        }
    }

    @Test
    void recordPlaybackAndRestEvents(@TempDir Path dir) throws Exception {
        String sql = "SELECT emailAddress FROM CONTACT WHERE id = 1";
        String recorded;
        int port;
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        // System.out is swapped to capture printSystemRestEvents and restored in finally even when
        // the test fails, so later output is not lost.
        PrintStream out = System.out;
        // debugrecord writes the session into dir; recordrestevents keeps the events that
        // printSystemRestEvents prints.
        try (StandIn standIn = StandIn.start(); Connection c = connect(standIn, "debugrecord=" + dir + ";recordrestevents=true")) {
            port = standIn.port();
            recorded = SelectTest.column(c.createStatement().executeQuery(sql), 1).get(0);
            System.setOut(new PrintStream(events, true));
            SqlConsoleUtils.printSystemRestEvents(c, true);
        } finally {
            System.setOut(out);
        }
        assertTrue(events.toString().startsWith(">> SEQUENCE="), events.toString());
        // Each event names the SQL that caused it as LABEL, with the HTTP method and URI.
        assertTrue(events.toString().contains("|LABEL=\"" + sql + "\"|METHOD=\"GET\"|URI="), events.toString());
        assertTrue(new File(dir.toFile(), "snapshot.000").isFile());
        // The server closed with the try above, so the same value can come only from the files
        // recorded in dir.
        try (Connection c = connect(port, "debugplayback=" + dir)) {
            assertEquals(List.of(recorded), SelectTest.column(c.createStatement().executeQuery(sql), 1));
        }
    }

    @Test
    void consoleHelpers() throws Exception {
        List<String> printed = new java.util.ArrayList<>();
        try (StandIn standIn = StandIn.start(); Connection c = connect(standIn, "")) {
            // In SQL the literal holds a backslash followed by n, not a newline.
            String sql = "SELECT id, 'a\\n' FROM CONTACT WHERE id < 3 ORDER BY id";
            for (SqlConsoleUtils.OutputMode mode : SqlConsoleUtils.OutputMode.values()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Each mode returns the row count, 2 for ids 1 and 2.
                assertEquals(2, SqlConsoleUtils.executeAndPrint(new PrintStream(bytes, true), c.createStatement(), sql, mode));
                // Carriage returns are removed and the first line dropped, so the text compares
                // the same on any platform; the fourth mode leaves an empty string.
                String text = bytes.toString().replace("\r", "");
                printed.add(text.substring(text.indexOf('\n') + 1));
            }
            // Anything but SELECT goes to executeUpdate.
            assertEquals(1, SqlConsoleUtils.executeAndPrint(System.out, c.createStatement(), "UPDATE CONTACT SET title = 'CEO' WHERE id = 1", SqlConsoleUtils.OutputMode.NONE));
            // JDBC escapes become the engine's SQL through the connection's SqlDialect.
            assertEquals("SELECT CURRENT_DATE, ucase(x), TIMESTAMP '2024-01-02 10:00:00' FROM T; CALL p(1, {2})".replace("{2}", "DATE '2024-01-02'"),
                    c.nativeSQL("SELECT {fn CURDATE()}, {fn ucase(x)}, {ts '2024-01-02 10:00:00'} FROM T; {call p(1, {d '2024-01-02'})}"));
        }
        // A backslash prints escaped, so text holding backslash and n differs from text holding a newline.
        assertEquals(List.of("1->id=1|'a\\n'=\"a\\\\n\"\n2->id=2|'a\\n'=\"a\\\\n\"\n",
                "id\t'a\\n'\n<1>\t1\t\"a\\\\n\"\n<2>\t2\t\"a\\\\n\"\n",
                "|ROW|id|'a\\n'|\n|---|--|-----|\n|  1| 1|a\\\\n |\n|  2| 2|a\\\\n |\n", ""), printed);
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        // The last argument is the indent width: each nesting level adds two spaces.
        SqlConsoleUtils.printJson(new PrintStream(json), new ObjectMapper().readTree("{\"a\":[1,\"x\"]}"), 2);
        assertEquals("{\n  \"a\":[\n    1,\n    \"x\"\n  ]\n}\n", json.toString().replace("\r", ""));
        // The log files of a source go under its name as given and as normalized (lower case).
        Path log = Path.of("console_test" + System.nanoTime() + ".log");
        // nanoTime makes the file name differ from run to run; the file goes in the working
        // directory.
        Files.createFile(log);
        SqlConsoleUtils.cleanLogFiles(log.toString().toUpperCase().replace(".LOG", ""), "X");
        assertFalse(Files.exists(log));
    }
}
