/*
 * Holds a byte array as a column value and gives it as the object, the bytes or a stream over it,
 * or as lowercase hexadecimal text; while isNull is set, each of these four getters gives null.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquautil.ConversionContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HexFormat;

/** A binary value: read as bytes, a binary stream, or text in hexadecimal digits. */
public class EloquaBinaryColumn extends EloquaColumn {

    protected byte[] value;

    @Override
    public Object getObject() throws SQLException {
        return isNull ? null : value;
    }

    @Override
    public String getString() throws SQLException {
        return isNull ? null : HexFormat.of().formatHex(value);
    }

    @Override
    public byte[] getBytes(int precision, ConversionContext context, ExceptionFactory f)
    throws SQLException {
        // The caller gets the held array itself, so writing into it changes this column's value.
        return isNull ? null : value;
    }

    @Override
    public InputStream getBinaryStream(int precision, EloquaConnection c, ExceptionFactory f)
    throws SQLException {
        return isNull ? null : new ByteArrayInputStream(value);
    }
}
