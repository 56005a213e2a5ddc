/*
 * Exercises the date, timestamp and time columns: each test sets a value, reads it back through
 * the JDBC-style getters, and passes it through roundTrip or copy to check that serialization
 * keeps it. Reads a column type cannot serve must throw SQLException.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.fluidquery.eloquaphoenix.sql.types.EpochTimeValue;
import com.ibm.fluidquery.eloquaphoenix.sql.types.TimeValue;
import com.ibm.fluidquery.jdbc.eloquabase.BaseMessages;
import com.ibm.fluidquery.jdbc.eloquabase.ColumnDataReader;
import com.ibm.fluidquery.jdbc.eloquabase.ColumnDataWriter;
import com.ibm.fluidquery.jdbc.eloquabase.ColumnMetadata;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaColumn;
import com.ibm.fluidquery.jdbc.eloquabase.ExceptionFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class DateTimeColumnsTest {

  /**
   * Seconds from the epoch to midnight UTC on 2024-03-05: the epoch day count times 86400 seconds
   * per day.
   */
  static final long MARCH5 = LocalDate.of(2024, 3, 5).toEpochDay() * 86400;

  ExceptionFactory ef;
  EloquaConnection conn;
  ColumnMetadata meta;

  /**
   * JUnit builds a new instance for each test method, so every test gets its own factory,
   * connection and metadata.
   */
  DateTimeColumnsTest() throws SQLException {
    ef = new ExceptionFactory(new BaseMessages("Eloqua"));
    conn = new EloquaConnection(ef);
    meta = new ColumnMetadata(conn);
  }

  /**
   * Serializes from through ColumnDataWriter into memory, then deserializes those bytes into to
   * and returns it, so a test can check that nothing is lost on the way; ValueColumnsTest reuses
   * it.
   */
  static <T extends EloquaColumn> T roundTrip(EloquaColumn from, T to) throws SQLException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    from.writeTo(new ColumnDataWriter(out));
    to.readFrom(new ColumnDataReader(new ByteArrayInputStream(out.toByteArray())));
    return to;
  }

  @Test
  void dateColumn() throws Exception {
    DateTimeColumn d = new DateTimeColumn(meta);
    d.setValue(new EpochTimeValue(MARCH5, 0, 0));
    assertEquals("2024-03-05", d.getDate(-1, ef).toString());
    assertNull(new DateTimeColumn(meta).getDate());
    assertEquals("2024-03-05", d.getString(-1, ef));
    // MARCH5 seconds times 1000 gives the milliseconds of midnight on that day.
    assertEquals(MARCH5 * 1000, d.getTimestamp(-1, ef).getTime());
    assertEquals(MARCH5 * 1000, roundTrip(d, new DateTimeColumn(meta)).getTimestamp(-1, ef).getTime());
    SQLException e = assertThrows(SQLException.class, () -> d.getTime(-1, ef));
    // The expected text comes from a fresh BaseMessages under code 6024 rather than being written
    // out.
    assertEquals(new BaseMessages("Eloqua").getMessage(6024, null, false), e.getMessage());
  }

  @Test
  void timestampColumn() throws Exception {
    TimestampColumn ts = new TimestampColumn(meta, 3);
    // 45296 seconds is 12:34:56 (12*3600 + 34*60 + 56); the nanosecond part is 123456789.
    ts.setValue(new EpochTimeValue(MARCH5 + 45296, 123456789, 9));
    Timestamp t = ts.getTimestamp(ef);
    // getTime carries only whole milliseconds, so 123456789 ns adds 123 ms, while getNanos keeps
    // all nine digits.
    assertEquals((MARCH5 + 45296) * 1000 + 123, t.getTime());
    assertEquals(123456789, t.getNanos());
    // The first 23 characters of Timestamp.toString are date, time and three fraction digits, so
    // getString stops at milliseconds.
    assertEquals(t.toString().substring(0, 23), ts.getString(-1, ef));
    assertEquals(t, ts.getTimestamp(-1, ef));
    assertEquals(t.toString().substring(11, 19), ts.getTime(-1, ef).toString());
    DateTimeColumn d = new DateTimeColumn(meta);
    d.copyFrom(ts);
    // Copying into a date column keeps the seconds but drops the 123 ms fraction.
    assertEquals((MARCH5 + 45296) * 1000, d.getTimestamp(-1, ef).getTime());
    assertThrows(SQLException.class, () -> ts.getBytes(-1, null, ef));
    assertNull(new TimestampColumn(meta, 3).getTimestamp());
  }

  @Test
  void timeColumn() throws Exception {
    TimeColumn t = new TimeColumn(conn, 3);
    assertEquals(ValueSetter.TYPE_TIME, t.sqlType);
    // 5000000 ns is 5 ms, which getString prints as .005 after 12:34:56, while getTime drops it.
    t.setValue(new TimeValue(45296, 5000000));
    assertEquals("12:34:56.005", t.getString());
    assertEquals("12:34:56", t.getTime(-1, ef).toString());
    assertEquals("12:34:56.005", t.copy().getString(-1, ef));
    TimeColumn back = roundTrip(t, new TimeColumn(conn, 3));
    assertFalse(back.isNull);
    assertEquals("12:34:56.005", back.getString(-1, ef));
    assertThrows(SQLException.class, () -> t.getDate(-1, ef));
  }
}
