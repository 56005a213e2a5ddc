/*
 * Reads values back from a stream in the format ColumnDataWriter writes, wrapping each IOException
 * in an SQLException. The calls must come in the same order and types as the writes did, because
 * nothing in the stream marks a value's type.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/** Reads the column values that ColumnDataWriter wrote. */
public class ColumnDataReader {

    private interface Read<T> {
        T run() throws IOException;
    }

    private final DataInputStream in;

    public ColumnDataReader(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /**
     * Any IOException becomes the cause of an SQLException, including end of stream when a read
     * runs past the data.
     */
    private <T> T io(Read<T> r) throws SQLException {
        try {
            return r.run();
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    public boolean readBoolean() throws SQLException {
        return io(in::readBoolean);
    }

    public int readInt() throws SQLException {
        return io(in::readInt);
    }

    public int readVarInt() throws SQLException {
        return io(() -> {
            int v = 0;
            for (int shift = 0; ; shift += 7) {
                int b = in.readUnsignedByte();
                // Each byte adds seven bits, low bits first. For example, the bytes 0xAC 0x02 give
                // 44 | (2 << 7) = 300.
                v |= (b & 0x7f) << shift;
                if ((b & 0x80) == 0) {
                    return v;
                }
            }
        });
    }

    public long readLong() throws SQLException {
        return io(in::readLong);
    }

    public double readDouble() throws SQLException {
        return io(in::readDouble);
    }

    /** null for the length -1. */
    public String readString() throws SQLException {
        return io(() -> {
            int n = in.readInt();
            // Any negative length, not just -1, gives null.
            if (n < 0) {
                return null;
            }
            char[] c = new char[n];
            for (int i = 0; i < n; i++) {
                // Each char takes two bytes, as writeChars wrote them.
                c[i] = in.readChar();
            }
            return new String(c);
        });
    }

    public LobData readLob() throws SQLException {
        return new LobData(readString());
    }
}
