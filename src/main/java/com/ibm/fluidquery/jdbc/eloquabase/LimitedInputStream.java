package com.ibm.fluidquery.jdbc.eloquabase;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that ends after maxLength bytes; -1 means no limit. The content length, connection and
 * exception factory the callers give are not needed to keep the limit.
 */
public class LimitedInputStream extends FilterInputStream {

    public int maxLength = -1;

    private int count;

    public LimitedInputStream(InputStream in, int contentLength, EloquaConnection owner,
        ExceptionFactory exceptions) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (maxLength != -1) {
            if (count >= maxLength) {
                return -1;
            }
            len = Math.min(len, maxLength - count);
        }
        int n = in.read(b, off, len);
        if (n > 0) {
            count += n;
        }
        return n;
    }
}
