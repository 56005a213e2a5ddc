package com.ibm.fluidquery.jdbc.eloquabase;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/** LOB content that a Reader supplies; the reader is read to its end on first use. */
public class ReaderLobData extends LobData {

    private final ExceptionFactory exceptions;

    private Reader reader;

    public ReaderLobData(ExceptionFactory exceptions, Reader reader) {
        super(null);
        this.exceptions = exceptions;
        this.reader = reader;
    }

    @Override
    public String getText() throws SQLException {
        if (reader != null) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            try {
                for (int n; (n = reader.read(buf)) != -1; ) {
                    sb.append(buf, 0, n);
                }
                reader.close();
            } catch (IOException e) {
                throw exceptions.createException(6024);
            }
            reader = null;
            text = sb.toString();
        }
        return text;
    }
}
