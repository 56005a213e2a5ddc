/*
 * Exercises the REST session, ZephyrContext, against the local HTTPS service that StandIn runs.
 * The tests cover login with a JSON GET, a refused password, retries against a port with no
 * listener, decoding response bodies by content type without a session, and recording responses to
 * disk and replaying them with the service stopped. session() builds every session from key/value
 * pairs, login() adds the connection and credential options and authenticates, and getId() issues
 * the GET /id that most tests check.
 */
package com.ibm.fluidquery.eloquaphoenix.api;

import com.ibm.fluidquery.StandIn;
import com.ibm.fluidquery.eloquaphoenix.api.core.CharsetUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseBody;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.eloquaphoenix.api.io.ExecutionContext;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.DriverRegistry;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrContext;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.jdbc.eloqua.adapter.EloquaDriver;
import com.ibm.fluidquery.jdbc.eloqua.adapter.EloquaSessionTemplate;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/** The REST session against the stand-in, through ZephyrContext as the concrete Session. */
public class RestSessionTest {
    /** The adapter's driver: the driver object a session belongs to. */
    static final DriverBase DRIVER = new EloquaDriver();
    /**
     * This context answers null for its session pool, current statement and settings, so the
     * sessions built here run without any of them.
     */
    static final ExecutionContext NO_CONTEXT = new ExecutionContext() {
        public AbstractSessionFactory getSessionPool() {
            return null;
        }

        public com.ibm.fluidquery.eloquaphoenix.sql.ConfigLoader getCurrentStatement() {
            return null;
        }

        public SessionSettings getSettings() {
            return null;
        }
    };
    /**
     * Most tests share one running service; the record/playback test starts its own so it can stop
     * it midway.
     */
    static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        // The driver is registered with its session template before any session is built.
        DriverRegistry.register(DRIVER, EloquaSessionTemplate.INSTANCE);
        standIn = StandIn.start();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    /** A session with the Eloqua template's options from the given key/value pairs. */
    public static ZephyrContext session(String... keyValues) {
        // Registering again keeps session() working when it is called without this class's
        // @BeforeAll having run first.
        DriverRegistry.register(DRIVER, EloquaSessionTemplate.INSTANCE);
        Properties p = new Properties();
        // Arguments are read as key, value pairs; an odd count makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException for the last key.
        for (int i = 0; i < keyValues.length; i += 2)
            p.setProperty(keyValues[i], keyValues[i + 1]);
        ConnectionOptions options = EloquaSessionTemplate.INSTANCE.resolve(DRIVER, p);
        return new ZephyrContext(DRIVER, NO_CONTEXT, options, options, null);
    }

    public static CharsetUtils getId(ZephyrContext s) throws Exception {
        // Requests /id on the session's host with no query, letting AUTO pick how the body is
        // read.
        return s.executeGet(new HttpGet(s.buildUri("/id", null)), ResponseFormat.AUTO, "id");
    }

    private static ZephyrContext login(int port, String password, String... more) {
        // Extra pairs are appended after these base pairs, and setProperty overwrites, so a key
        // given in more replaces its base value.
        String[] base = { "serverName", "localhost", "portNumber", String.valueOf(port), "company", "TestCo", "user", "alice", "password", password };
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        ZephyrContext s = session(all);
        // Authentication happens here, before the test sends any request.
        s.authenticate();
        return s;
    }

    @Test
    void basicLoginAndJsonGet() throws Exception {
        CharsetUtils id = getId(login(standIn.port(), "secret"));
        assertEquals(200, id.getStatusCode());
        // The site name echoes the company option sent at login, showing the response belongs to
        // this login.
        assertEquals("TestCo", id.getJson().get("site").get("name").asText());
    }

    @Test
    void wrongPasswordIsRefusedAfterOneReauthentication() {
        // The failure surfaces as AuthException code 9903, and its message carries the HTTP 401
        // status.
        AuthException e = assertThrows(AuthException.class, () -> getId(login(standIn.port(), "wrong")));
        assertEquals(9903, e.getErrorCode());
        assertTrue(e.getMessage().contains("401"), e.getMessage());
    }

    @Test
    void unreachableServiceIsTriedWsretrycountMoreTimes() throws Exception {
        int closed;
        // Opening and then closing a server socket yields a port nothing is listening on when the
        // session connects.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ZephyrContext s = login(closed, "secret", "wsretrycount", "2", "wstimeout", "5", "recordrestevents", "true");
        AuthException e = assertThrows(AuthException.class, () -> getId(s));
        assertTrue(e.getMessage().startsWith("No valid response after maximum retries has been exceeded."), e.getMessage());
        // wsretrycount 2 means one first try plus two retries, 1 + 2 = 3, and recordrestevents
        // keeps one event per attempt.
        assertEquals(3, s.getRecordedEvents().size());
    }

    /** A 200 response with that body, wrapped as the session wraps it, with no session. */
    private static CharsetUtils wrap(String contentType, byte[] bytes, ResponseFormat format) throws Exception {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        ByteArrayEntity entity = new ByteArrayEntity(bytes);
        entity.setContentType(contentType);
        response.setEntity(entity);
        // Builds the response without any connection, so only the body-reading code is tested.
        ResponseBody body = new ResponseBody(null, false);
        return new CharsetUtils(null, new HttpGet("https://localhost/x"), body.handleResponse(response), body, 0, format);
    }

    @Test
    void responseBodiesAreReadAsTheirContentTypeSays() throws Exception {
        // AUTO without a session streams a CSV body, which then reads as rows.
        CharsetUtils csv = wrap("text/csv", "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8), ResponseFormat.AUTO);
        assertNull(csv.getError());
        // The CSV body becomes an array of rows including the header row, and every field stays a
        // string: 1 and 2 are not read as numbers.
        assertEquals("[[\"a\",\"b\"],[\"1\",\"2\"]]", csv.materializeJson().toString());
        // The charset parameter of the content type decodes the text.
        CharsetUtils text = wrap("text/plain; charset=ISO-8859-1", "caf\u00e9".getBytes(StandardCharsets.ISO_8859_1), ResponseFormat.TEXT);
        assertEquals("caf\u00e9", text.getJson().get(0).asText());
    }

    @Test
    void recordThenPlaybackWithTheStandInStopped(@TempDir Path dir) throws Exception {
        String recorded;
        int port;
        // try-with-resources stops this service before the playback half runs.
        try (StandIn own = StandIn.start()) {
            port = own.port();
            ZephyrContext s = login(port, "secret", "debugrecord", dir.toString(), "recordrestevents", "true");
            recorded = getId(s).getJson().toString();
            assertEquals(1, s.getRecordedEvents().size());
            // The recorded event text holds the method, the full URL with the port, and the
            // status.
            assertTrue(s.getRecordedEvents().get(0).toString().contains("GET https://localhost:" + port + "/id status=200"));
        }
        // The snapshot file is still on disk after the service has stopped.
        assertTrue(new File(dir.toFile(), "snapshot.000").isFile());
        // Playback runs on the same port while nothing is listening there, so the equal JSON can
        // only have come from the recorded files.
        ZephyrContext replay = login(port, "secret", "debugplayback", dir.toString());
        assertEquals(recorded, getId(replay).getJson().toString());
    }
}
