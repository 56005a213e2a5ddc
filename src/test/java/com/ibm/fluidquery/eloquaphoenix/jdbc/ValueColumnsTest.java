/*
 * Checks numeric, integer, string, boolean, bit and binary columns: each value is read through
 * getters of other kinds, converted where the column allows and refused with one shared
 * SQLException message where it does not.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fluidquery.eloquaphoenix.sql.types.BinaryValue;
import com.ibm.fluidquery.jdbc.eloquabase.BaseMessages;
import com.ibm.fluidquery.jdbc.eloquabase.ColumnMetadata;
import com.ibm.fluidquery.jdbc.eloquabase.ExceptionFactory;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class ValueColumnsTest {

  ExceptionFactory ef;
  EloquaConnection conn;
  ColumnMetadata meta;

  ValueColumnsTest() throws SQLException {
    ef = new ExceptionFactory(new BaseMessages("Eloqua"));
    conn = new EloquaConnection(ef);
    meta = new ColumnMetadata(conn);
  }

  /**
   * Runs read, expects SQLException, and checks that its message is the text BaseMessages holds
   * under code 6024, as every refused read in this class must give.
   */
  void refused(org.junit.jupiter.api.function.Executable read) throws SQLException {
    SQLException e = assertThrows(SQLException.class, read);
    assertEquals(new BaseMessages("Eloqua").getMessage(6024, null, false), e.getMessage());
  }

  @Test
  void numbers() throws Exception {
    NumericColumn n = new NumericColumn(meta, 8);
    n.setValue(2.5);
    // 2.5 read as int gives 2: the fraction is dropped.
    assertEquals(2, n.getInt(ef));
    assertEquals(new BigDecimal("2.5"), n.getBigDecimal(ef));
    assertEquals("2.5", n.getString(-1, ef));
    assertTrue(n.getBoolean(ef));
    NumericColumn back = DateTimeColumnsTest.roundTrip(n, new NumericColumn(meta, 0));
    assertEquals(2.5, back.getDouble(ef));
    // The subtype 8 travels with the serialized data and replaces the 0 the target column was
    // built with.
    assertEquals(8, back.subType);
    NumericColumn f = new NumericColumn(meta, 7);
    f.setValue(0.1f);
    // A float read as text stays 0.1 rather than the widened double 0.10000000149011612.
    assertEquals("0.1", f.getString(-1, ef));

    IntegerColumn i = new IntegerColumn(meta);
    i.setValue(42);
    assertEquals(42L, i.getLong(ef));
    // With 1 as the first argument the text of 42 is cut to one character, where -1 elsewhere
    // leaves it whole.
    assertEquals("4", i.getString(1, ef));
    StringColumn s = new StringColumn(meta);
    s.setValue(" 17 ");
    // Spaces around digits are ignored when text is read as a number; text that is no number is
    // refused.
    assertEquals(17, s.getInt(ef));
    s.setValue("abc");
    refused(() -> s.getInt(ef));
    refused(() -> i.getDate(-1, ef));
  }

  @Test
  void booleansAndBits() throws Exception {
    BooleanColumn b = new BooleanColumn(meta);
    b.setValue(new BinaryValue(new byte[] {5}));
    assertEquals(Boolean.TRUE, b.getObject());
    // Any nonzero byte is true, and true reads back as int 1, not as the stored 5.
    assertEquals(1, b.getInt(ef));
    b.setValue(null);
    assertNull(b.getObject());
    b.setValue(new BinaryValue(new byte[] {0}));
    assertEquals(Boolean.FALSE, b.getObject());
    BitColumn bit = new BitColumn(meta);
    bit.setValue(Boolean.TRUE);
    assertTrue(bit.getBoolean(ef));
    bit.setValue(0);
    assertFalse(bit.getBoolean(ef));
    refused(() -> bit.getBytes(-1, null, ef));
  }

  @Test
  void binaries() throws Exception {
    BinaryColumn c = new BinaryColumn(meta);
    byte[] bytes = {1, (byte) 0xab};
    c.setValue(new BinaryValue(bytes));
    assertArrayEquals(bytes, c.getBytes(-1, null, ef));
    // Bytes print as lowercase hex, two digits each, so 1 keeps its leading zero.
    assertEquals("01ab", c.getString(-1, ef));
    assertArrayEquals(bytes, c.getBinaryStream(-1, conn, ef).readAllBytes());
    refused(() -> c.getInt(ef));
  }
}
