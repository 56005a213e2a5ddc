package com.ibm.fluidquery.jdbc.eloquabase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * A read-only SQLXML over a column's value: a Clob, a Blob (UTF-8 text), another SQLXML or text.
 */
public class DriverSQLXML implements SQLXML {

    private final ExceptionFactory exceptions;

    private Object value;

    public DriverSQLXML(ExceptionFactory exceptions) {
        this.exceptions = exceptions;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String getString() throws SQLException {
        try {
            if (value instanceof Clob) {
                Clob c = (Clob) value;
                return c.getSubString(1, (int) c.length());
            } else if (value instanceof Blob) {
                Blob b = (Blob) value;
                return new String(b.getBytes(1, (int) b.length()), StandardCharsets.UTF_8);
            } else if (value instanceof SQLXML) {
                return ((SQLXML) value).getString();
            }
            return value == null ? null : value.toString();
        } catch (RuntimeException e) {
            throw exceptions.createException(6024);
        }
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        String s = getString();
        return s == null ? null : new StringReader(s);
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        String s = getString();
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Only a StreamSource (also given for a null class) can be had. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Source> T getSource(Class<T> sourceClass) throws SQLException {
        if (sourceClass != null && sourceClass != StreamSource.class) {
            throw new SQLFeatureNotSupportedException();
        }
        return (T) new StreamSource(getCharacterStream());
    }

    @Override
    public void free() {
        value = null;
    }

    @Override
    public OutputStream setBinaryStream() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Writer setCharacterStream() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setString(String value) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T extends Result> T setResult(Class<T> resultClass) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
