/*
 * Wraps one page request for a result reader. open() sends it through the session as a SELECT in
 * the given format, then exposes the body as a counting stream so read errors can report a byte
 * position. isEmpty and getContent need open() first, since both fields are null before it.
 */
package com.ibm.fluidquery.eloquaphoenix.api.core;

import com.ibm.fluidquery.eloquaphoenix.api.AbstractResultReader;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import org.apache.http.client.methods.HttpGet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * One page a reader requests: the request, and once opened, the body the service answered.
 */
public class ResponseStream {
    private final Session session;
    private final AbstractResultReader reader;
    private final HttpGet request;
    private final ResponseFormat format;
    private CharsetUtils response;
    private CountingInputStream content;

    public ResponseStream(Session session, AbstractResultReader reader, HttpGet request, ResponseFormat format) {
        this.session = session;
        this.reader = reader;
        this.request = request;
        this.format = format;
    }

    public ResponseStream open() throws AuthException {
        response = session.execute(request, RequestKind.SELECT, null, format, request.getURI().toString());
        InputStream body = response.getBody();
        // A response without a body gets an empty stream, so readers always have a stream to read.
        content = new CountingInputStream(body == null ? new ByteArrayInputStream(new byte[0]) : body);
        return this;
    }

    public boolean isEmpty() {
        // Uses the size the response reports, not how much has been read from content.
        return response.getBodySize() == 0;
    }

    public CountingInputStream getContent() {
        return content;
    }

    public HttpGet getRequest() {
        return request;
    }
}
