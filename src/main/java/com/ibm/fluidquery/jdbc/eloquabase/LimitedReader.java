package com.ibm.fluidquery.jdbc.eloquabase;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A reader that ends after maxLength characters; -1 means no limit. The content length,
 * connection and exception factory the callers give are not needed to keep the limit.
 */
public class LimitedReader extends FilterReader {

    public int maxLength = -1;

    private int count;

    public LimitedReader(Reader in, int contentLength, EloquaConnection owner,
        ExceptionFactory exceptions) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        char[] c = new char[1];
        return read(c, 0, 1) == 1 ? c[0] : -1;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        if (maxLength != -1) {
            if (count >= maxLength) {
                return -1;
            }
            len = Math.min(len, maxLength - count);
        }
        int n = in.read(cbuf, off, len);
        if (n > 0) {
            count += n;
        }
        return n;
    }
}
