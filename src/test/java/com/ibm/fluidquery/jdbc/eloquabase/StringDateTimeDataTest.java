/*
 * Tests StringDateData and StringTimeData, which hold a date or time as text and convert it on
 * read to Date, Time, Timestamp, strings, bytes and streams, with and without a Calendar. PLUS2
 * and at fix a zone two hours east of GMT, so calendar reads can be compared with exact
 * millisecond values. Each test also checks that a read of the wrong kind throws SQLException.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class StringDateTimeDataTest {

  /**
   * The calendar passed to reads; the tests only read through it.
   */
  static final Calendar PLUS2 = Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00"));

  /**
   * mon is 0-based as in Calendar, so at(2024, 2, 5, 0, 0) is 5 March 2024 at midnight in GMT+2,
   * which is 22:00 UTC on 4 March. clear() first zeroes seconds and milliseconds.
   */
  static long at(int y, int mon, int d, int h, int min) {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00"));
    c.clear();
    c.set(y, mon, d, h, min);
    return c.getTimeInMillis();
  }

  ExceptionFactory ef;
  EloquaConnection conn;

  StringDateTimeDataTest() throws SQLException {
    ef = new ExceptionFactory(new BaseMessages("Eloqua"));
    conn = new com.ibm.fluidquery.eloquaphoenix.jdbc.EloquaConnection(ef);
  }

  @Test
  void dateTextReadsAsDateTimestampAndBytes() throws Exception {
    StringDateData d = new StringDateData();
    d.owner = conn;
    // The spaces around the text are ignored for the date read but kept in the bytes, which are
    // the raw text encoded as UTF-16BE.
    d.setString(" 2024-03-05 ", 201);
    assertEquals(Date.valueOf("2024-03-05"), d.getDate(-1, ef));
    assertArrayEquals(" 2024-03-05 ".getBytes("UTF-16BE"), d.getBytes(-1, null, ef));

    d.setString("2024-03-05", 201);
    assertEquals(Date.valueOf("2024-03-05").getTime(), d.getTimestamp(-1, ef).getTime());
    // With PLUS2 the date is midnight in GMT+2, not in the JVM's default zone.
    assertEquals(at(2024, 2, 5, 0, 0), d.getDate(-1, PLUS2, ef).getTime());
    assertEquals(at(2024, 2, 5, 0, 0), d.getTimestamp(-1, PLUS2, ef).getTime());

    SQLException e = assertThrows(SQLException.class, () -> d.getTime(-1, ef));
    assertEquals(new BaseMessages("Eloqua").getMessage(6024, null, false), e.getMessage());
    // Text that cannot be parsed as a date makes the read throw.
    d.setString("not a date", 201);
    assertThrows(SQLException.class, () -> d.getDate(-1, ef));

    d.setString("2024-03-05", 201);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    d.writeTo(new ColumnDataWriter(out));
    StringDateData back = new StringDateData();
    back.readFrom(new ColumnDataReader(new ByteArrayInputStream(out.toByteArray())));
    // The round trip compares the raw text through getText, with no conversion.
    assertEquals("2024-03-05", back.getText());
  }

  @Test
  void timeTextReadsAsTimeTimestampAndBytes() throws Exception {
    StringTimeData t = new StringTimeData();
    t.owner = conn;
    t.setString("12:30:00", 202);
    assertEquals(Time.valueOf("12:30:00"), t.getTime(-1, ef));
    // A time-only value lands on 1 January 1970 in the calendar's zone.
    assertEquals(at(1970, 0, 1, 12, 30), t.getTime(-1, PLUS2, ef).getTime());
    assertEquals(Time.valueOf("12:30:00").getTime(), t.getTimestamp(-1, ef).getTime());
    assertEquals(at(1970, 0, 1, 12, 30), t.getTimestamp(-1, PLUS2, ef).getTime());
    // Precision 5 cuts "12:30:00" to "12:30". The byte read at 5 and the stream read at 6 return
    // exactly that many bytes.
    assertEquals("12:30", t.getString(5, ef));
    assertEquals(5, t.getBytes(5, null, ef).length);
    assertEquals(6, t.getBinaryStream(6, conn, ef).readAllBytes().length);

    assertThrows(SQLException.class, () -> t.getDate(-1, ef));
  }
}
