package com.ibm.fluidquery.jdbc.eloquabase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * A read-only Clob over a column's LobData. It is LobData itself, so a column whose value it has
 * replaced still writes, releases and converts that value as LobData. Positions start at 1.
 */
public class DriverClob extends LobData implements Clob {

    private final LobData data;

    public EloquaConnection owner;

    protected final ExceptionFactory exceptions;

    public DriverClob(LobData data, EloquaConnection owner, ExceptionFactory exceptions) {
        super(null);
        this.data = data;
        this.owner = owner;
        this.exceptions = exceptions;
    }

    @Override
    public String getText() throws SQLException {
        return data.getText();
    }

    @Override
    public void release() {
        data.release();
    }

    @Override
    public long length() throws SQLException {
        return data.getText().length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        String text = data.getText();
        int start = (int) pos - 1;
        return text.substring(start, Math.min(text.length(), start + length));
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        return new StringReader(data.getText());
    }

    /** The content is held in memory, so reading it leaves nothing to mark. */
    public Reader getCharacterStream(boolean markLobAsRead) throws SQLException {
        return getCharacterStream();
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) length));
    }

    /** Characters outside ASCII read as '?'. */
    @Override
    public InputStream getAsciiStream() throws SQLException {
        return new ByteArrayInputStream(data.getText().getBytes(StandardCharsets.US_ASCII));
    }

    public InputStream getAsciiStream(boolean markLobAsRead) throws SQLException {
        return getAsciiStream();
    }

    @Override
    public long position(String searchstr, long start) throws SQLException {
        int i = data.getText().indexOf(searchstr, (int) start - 1);
        return i < 0 ? -1 : i + 1;
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException {
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void truncate(long len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void free() throws SQLException {
        data.release();
    }
}
