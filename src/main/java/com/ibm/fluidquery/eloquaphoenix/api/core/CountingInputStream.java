package com.ibm.fluidquery.eloquaphoenix.api.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read, so errors can say where they happened.
 */
public class CountingInputStream extends FilterInputStream {
    private int position;

    public CountingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0)
            position++;
        return b;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        int n = super.read(buf, off, len);
        if (n > 0)
            position += n;
        return n;
    }

    public int getPosition() {
        return position;
    }
}
