/*
 * Builds an in-memory HTTP response instead of calling the service. One constructor parses a
 * recorded snapshot and checks it against the request: an id line, a method and URI line, a blank
 * line, a status line and name=value headers, another blank line, then raw body bytes, with each
 * line ended by CRLF. The other constructor serves a whole file or class-path resource, typed by
 * its extension. Both end in setBody, which also puts the bytes into the caller's ResponseBody.
 */
package com.ibm.fluidquery.eloquaphoenix.api.core;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A response answered without the service: from a snapshot file the session recorded, or from
 * a plain file or class-path resource that is the body itself.
 */
public class PlaybackResponse extends BasicHttpResponse implements CloseableHttpResponse {
    /** Where a plain body comes from. */
    public enum Source { FILE, RES }

    /**
     * The leading token of the snapshot's first line; it stays null for plain-file responses.
     */
    private String snapshotId;

    /**
     * Replays a recorded snapshot: it must belong to the same recording (when the id is known)
     * and to the same method and URI as the request.
     */
    public PlaybackResponse(HttpRequestBase req, ResponseBody body, File file, String snapshotId) throws IOException {
        super(HttpVersion.HTTP_1_1, 200, "OK");
        byte[] bytes = Files.readAllBytes(file.toPath());
        int pos = 0, blank = 0, lineNo = 0;
        boolean statusSeen = false;
        // Reads CRLF-ended lines until the second blank one; everything after it is body, which
        // may itself contain blank lines.
        while (blank < 2) {
            int end = indexOfCrLf(bytes, pos, file);
            String line = new String(bytes, pos, end - pos, StandardCharsets.UTF_8);
            pos = end + 2;
            lineNo++;
            if (line.isEmpty()) {
                blank++;
            } else if (lineNo == 1) {
                this.snapshotId = line.substring(0, line.indexOf(' '));
                // Here snapshotId is the parameter, so a null id accepts a snapshot from any
                // recording.
                if (snapshotId != null && !snapshotId.equals(this.snapshotId))
                    throw new IOException("Snapshot " + file + " belongs to another recording");
            } else if (lineNo == 2) {
                if (!line.equals(req.getMethod() + ' ' + req.getURI()))
                    throw new IOException("Snapshot " + file + " answers " + line + ", not " + req.getMethod() + ' ' + req.getURI());
            } else if (blank == 1 && !statusSeen) {
                String[] parts = line.split(" ", 3);
                // The status line puts the code first, then the protocol: "200 HTTP/1.1 OK" gives
                // code 200, protocol HTTP 1.1 and reason OK; a missing reason becomes empty.
                String[] version = parts[1].substring(parts[1].indexOf('/') + 1).split("\\.");
                setStatusLine(new org.apache.http.ProtocolVersion(parts[1].substring(0, parts[1].indexOf('/')),
                        Integer.parseInt(version[0]), Integer.parseInt(version[1])), Integer.parseInt(parts[0]), parts.length > 2 ? parts[2] : "");
                statusSeen = true;
            } else if (blank == 1) {
                // A header line splits at its first '=', so a value may itself contain '='; lines
                // after the method line but before the first blank one match no branch and are
                // skipped.
                int eq = line.indexOf('=');
                addHeader(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        byte[] content = new byte[bytes.length - pos];
        System.arraycopy(bytes, pos, content, 0, content.length);
        setBody(body, content);
    }

    /** Serves a plain file or class-path resource as a 200 response, typed by its extension. */
    public PlaybackResponse(ResponseBody body, Source source, String path) throws IOException {
        super(HttpVersion.HTTP_1_1, 200, "OK");
        byte[] content;
        if (source == Source.FILE) {
            content = Files.readAllBytes(Paths.get(path));
        } else {
            try (InputStream in = PlaybackResponse.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null)
                    throw new IOException("No resource " + path);
                content = in.readAllBytes();
            }
        }
        String lower = path.toLowerCase();
        // Only .json, .csv and .xml, matched without regard to case, get their own type; any other
        // path is served as text/plain.
        addHeader("Content-Type", lower.endsWith(".json") ? "application/json" : lower.endsWith(".csv") ? "text/csv"
                : lower.endsWith(".xml") ? "application/xml" : "text/plain");
        setBody(body, content);
    }

    /**
     * If the bytes run out before a CRLF this throws, so a snapshot lacking its two blank lines
     * never parses.
     */
    private static int indexOfCrLf(byte[] bytes, int from, File file) throws IOException {
        for (int i = from; i + 1 < bytes.length; i++)
            if (bytes[i] == '\r' && bytes[i + 1] == '\n')
                return i;
        throw new IOException("Snapshot " + file + " is cut short");
    }

    private void setBody(ResponseBody body, byte[] content) {
        body.fill(content);
        ByteArrayEntity entity = new ByteArrayEntity(content);
        // Relies on the headers being added before this call, so that the entity carries the
        // Content-Type.
        Header type = getFirstHeader("Content-Type");
        if (type != null)
            entity.setContentType(type);
        setEntity(entity);
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    /**
     * Nothing to release, since the content is already in memory.
     */
    @Override
    public void close() {
    }
}
