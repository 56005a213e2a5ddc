package com.ibm.fluidquery.eloquaphoenix.api.core;

import com.ibm.fluidquery.eloquaphoenix.api.Session;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The body of the latest response of one request, held in memory so that it can be recorded and
 * then parsed. As the HTTP client's handler it copies each response before the client releases
 * the connection; playback fills it from a file.
 */
public class ResponseBody extends ByteArrayInputStream implements ResponseHandler<CloseableHttpResponse> {

    public ResponseBody(Session session, boolean closeResponse) {
        super(new byte[0]);
    }

    /** Replaces the content with the given bytes, positioned at the start. */
    synchronized void fill(byte[] bytes) {
        buf = bytes;
        pos = 0;
        mark = 0;
        count = bytes.length;
    }

    public synchronized int size() {
        return count;
    }

    /** The first n bytes (all with -1), whatever has been read already. */
    public synchronized byte[] peek(int n) {
        return Arrays.copyOf(buf, n < 0 ? count : Math.min(n, count));
    }

    @Override
    public CloseableHttpResponse handleResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        fill(entity == null ? new byte[0] : EntityUtils.toByteArray(entity));
        return new Copy(response, entity == null ? null : entity.getContentType(), entity == null ? null : entity.getContentEncoding());
    }

    /** The status line, headers and entity of a response whose body this object holds. */
    class Copy extends BasicHttpResponse implements CloseableHttpResponse {
        Copy(HttpResponse response, Header contentType, Header contentEncoding) {
            super(response.getStatusLine());
            setHeaders(response.getAllHeaders());
            ByteArrayEntity entity = new ByteArrayEntity(peek(-1));
            entity.setContentType(contentType);
            entity.setContentEncoding(contentEncoding);
            setEntity(entity);
        }

        @Override
        public void close() {
        }
    }
}
