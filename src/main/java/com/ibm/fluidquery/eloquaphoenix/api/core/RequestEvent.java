/*
 * Captures one REST exchange for the recordrestevents option. The constructor takes the fixed
 * facts from the request and response, the setters add type, encoding, row count and error as they
 * become known, and toRow or toString render them all. Fields never set stay null or zero in both
 * forms.
 */
package com.ibm.fluidquery.eloquaphoenix.api.core;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * One recorded REST exchange (option recordrestevents): what was asked, what came back, how long
 * it took and how many rows it gave.
 */
public class RequestEvent {
    private final String label;
    private final String method;
    private final String uri;
    private final int status;
    private final long elapsed;
    private final int offset;
    private final int limit;
    private final int batchIndex;
    private IOException error;
    private ResponseFormat contentType;
    private Charset encoding;
    private int rowCount;

    public RequestEvent(String label, HttpRequestBase req, HttpResponse response, long elapsed, int offset, int limit, int batchIndex) {
        this.label = label;
        this.method = req.getMethod();
        this.uri = req.getURI().toString();
        // A missing response is recorded as status -1.
        this.status = response == null ? -1 : response.getStatusLine().getStatusCode();
        this.elapsed = elapsed;
        this.offset = offset;
        this.limit = limit;
        this.batchIndex = batchIndex;
    }

    public void setError(IOException error) {
        this.error = error;
    }

    public void setContentType(ResponseFormat contentType) {
        this.contentType = contentType;
    }

    public void setEncoding(Charset encoding) {
        this.encoding = encoding;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /** The values of the event's row in INFORMATION_SCHEMA.SYSTEM_REST_EVENTS, its SEQUENCE first. */
    public Object[] toRow(int sequence) {
        // Values run SEQUENCE, label, method, URI, status, elapsed, offset, limit, batch, type
        // name, encoding name, rows, error text; each position lines up with a column of that
        // table, so reordering here moves values into other columns.
        return new Object[] { sequence, label, method, uri, status, elapsed, offset, limit, batchIndex,
                contentType == null ? null : contentType.name(), encoding == null ? null : encoding.name(), rowCount,
                error == null ? null : error.toString() };
    }

    @Override
    public String toString() {
        // Elapsed time is printed with an ms suffix, and the error part appears only when one was
        // set.
        return label + ' ' + method + ' ' + uri + " status=" + status + " elapsed=" + elapsed + "ms offset=" + offset
                + " limit=" + limit + " batch=" + batchIndex + " type=" + contentType + " encoding=" + encoding
                + " rows=" + rowCount + (error == null ? "" : " error=" + error);
    }
}
