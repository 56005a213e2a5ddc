/*
 * Tests ClobBaseData over one LobData value. It checks reads as strings, character and ASCII
 * streams, NClob, SQLXML and Clob, checks that a date read is refused with message 6024, and
 * writes then reads the value through ColumnDataWriter and ColumnDataReader. The owner connection
 * and its ExceptionFactory are set before any read, because stream and LOB calls receive them.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.Test;

class ClobBaseDataTest {

  /**
   * Reads one char at a time until read returns -1, so the whole stream is drained.
   */
  static String read(Reader r) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (int c; (c = r.read()) != -1; ) {
      sb.append((char) c);
    }
    return sb.toString();
  }

  @Test
  void clobReadsAsTextStreamsLobsAndRoundTrips() throws Exception {
    ExceptionFactory ef = new ExceptionFactory(new BaseMessages("Eloqua"));
    EloquaConnection conn = new EloquaConnection();
    conn.exceptions = ef;
    ClobBaseData clob = new ClobBaseData();
    clob.owner = conn;
    clob.setLobValue(new LobData("hello world"));

    assertEquals("hello world", clob.getString(-1, ef));
    // A precision of 5 truncates to "hello", while -1 sets no limit.
    assertEquals("hello", clob.getString(5, ef));
    // precision counts bytes, two per character
    assertEquals("hello", read(clob.getCharacterStream(10, conn, ef)));
    assertEquals("hello world", read(clob.getCharacterStream(-1, conn, ef, true)));
    // ASCII stream precision 3 gives three bytes, "hel".
    assertEquals("hel", new String(clob.getAsciiStream(3, conn, ef).readAllBytes()));
    // getSubString is 1-based: position 7 of "hello world" is 'w', and length 5 gives "world".
    assertEquals("world", LobConverters.toNClob(clob, conn, ef).getSubString(7, 5));
    assertEquals("hello world", LobConverters.toSQLXML(clob, conn, ef).getString());
    // position is 1-based, so "world" starting at index 6 is reported as 7.
    assertEquals(7, clob.getClob(conn, ef).position("world", 1));

    SQLException e = assertThrows(SQLException.class, () -> clob.getDate(-1, ef));
    assertEquals(new BaseMessages("Eloqua").getMessage(6024, null, false), e.getMessage());

    // the value read through getClob is written as the LobData it was
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    clob.writeTo(new ColumnDataWriter(out));
    ClobBaseData back = new ClobBaseData();
    back.owner = conn;
    // A fresh object with only the owner set proves the written bytes carry the whole text.
    back.readFrom(new ColumnDataReader(new ByteArrayInputStream(out.toByteArray())));
    assertEquals("hello world", back.getString(-1, ef));

    // a Clob given as the value, not LobData, is written through its text
    ClobBaseData given = new ClobBaseData();
    // The value is a SerialClob set through setObject with the CLOB type, not a LobData.
    given.setObject(Types.CLOB, new SerialClob("given text".toCharArray()));
    out.reset();
    given.writeTo(new ColumnDataWriter(out));
    // back is reused here; readFrom replaces its earlier value.
    back.readFrom(new ColumnDataReader(new ByteArrayInputStream(out.toByteArray())));
    assertEquals("given text", back.getString(-1, ef));
  }
}
