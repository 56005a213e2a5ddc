package com.ibm.fluidquery.jdbc.eloquabase;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/** Writes column values to a stream; ColumnDataReader reads them back. */
public class ColumnDataWriter {

    private interface Write {
        void run() throws IOException;
    }

    private final DataOutputStream out;

    public ColumnDataWriter(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    private void io(Write w) throws SQLException {
        try {
            w.run();
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    public void writeBoolean(boolean v) throws SQLException {
        io(() -> out.writeBoolean(v));
    }

    public void writeInt(int v) throws SQLException {
        io(() -> out.writeInt(v));
    }

    /** Seven bits a byte, low bits first; the high bit marks that more bytes follow. */
    public void writeVarInt(int v) throws SQLException {
        io(() -> {
            int rest = v;
            for (; (rest & ~0x7f) != 0; rest >>>= 7) {
                out.writeByte((rest & 0x7f) | 0x80);
            }
            out.writeByte(rest);
        });
    }

    public void writeLong(long v) throws SQLException {
        io(() -> out.writeLong(v));
    }

    public void writeDouble(double v) throws SQLException {
        io(() -> out.writeDouble(v));
    }

    /** The length as an int, then the characters; readString reads a length of -1 as null. */
    public void writeString(String s) throws SQLException {
        io(() -> {
            out.writeInt(s.length());
            out.writeChars(s);
        });
    }

    public void writeLob(LobData lob) throws SQLException {
        writeString(lob.getText());
    }
}
