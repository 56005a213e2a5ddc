/*
 * Wraps one driver result set for a WrappedStatement: each data, cursor and update call goes
 * straight to the driver's result set, and only getStatement, unwrap and isWrapperFor answer from
 * the wrapper itself. It keeps no state of its own, so row position, the last-read null flag,
 * warnings and open or closed state all live in the driver object. Values read back, such as
 * Blobs, Arrays or metadata, are returned as the driver made them, not wrapped.
 */
package com.ibm.fluidquery.jdbcx.eloquabase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * The result set a WrappedStatement hands out: it passes each call to the driver's result set and
 * answers getStatement with the wrapper statement.
 */
public class ResultSetWrapper implements ResultSet {

  /**
   * The driver's result set that receives every delegated call. It is fixed at construction, so
   * one wrapper always stands for the same cursor.
   */
  protected final ResultSet rs;
  /**
   * The wrapper statement that getStatement reports in place of the driver's own statement.
   */
  protected final WrappedStatement statement;
  /**
   * The logical connection the statement was created on, held alongside it for the life of this
   * wrapper.
   */
  protected final WrappedConnection connection;

  /**
   * No argument is checked, so a null rs makes each delegating method fail with a
   * NullPointerException on its first use.
   */
  public ResultSetWrapper(WrappedStatement statement, ResultSet rs, WrappedConnection connection) {
    this.statement = statement;
    this.rs = rs;
    this.connection = connection;
  }

  /**
   * Answers with the wrapper statement, not the driver's, so code that goes from a result set back
   * to its statement stays on the wrapped side, and its calls pass through WrappedStatement.
   */
  @Override public Statement getStatement() { return statement; }
  /**
   * The wrapper is tried first: unwrap(ResultSet.class) or unwrap(ResultSetWrapper.class) returns
   * this object. An interface the wrapper does not implement is passed to rs.unwrap, which then
   * decides whether to return it or throw.
   */
  @Override public <T> T unwrap(Class<T> iface) throws SQLException { return iface.isInstance(this) ? iface.cast(this) : rs.unwrap(iface); }
  /**
   * Checks in the same order as unwrap, so a true answer means unwrap with the same interface is
   * answered by this object or by the driver's result set.
   */
  @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this) || rs.isWrapperFor(iface); }
  /**
   * Cursor moves go to the driver alone. The wrapper holds no row number, so getRow, isFirst and
   * the like always agree with the driver after any move; by JDBC's rule, absolute(-1) means the
   * last row.
   */
  @Override public boolean absolute(int row) throws SQLException { return rs.absolute(row); }
  @Override public void afterLast() throws SQLException { rs.afterLast(); }
  @Override public void beforeFirst() throws SQLException { rs.beforeFirst(); }
  /**
   * Drops update-call values not yet written by updateRow; once updateRow has run there is nothing
   * left for it to drop.
   */
  @Override public void cancelRowUpdates() throws SQLException { rs.cancelRowUpdates(); }
  @Override public void clearWarnings() throws SQLException { rs.clearWarnings(); }
  /**
   * Closes only the driver's result set. The wrapper statement and connection are left open, and
   * isClosed then reports the driver's closed state.
   */
  @Override public void close() throws SQLException { rs.close(); }
  /**
   * Removes the current row through the driver; rowDeleted then tells whether the driver still
   * shows it.
   */
  @Override public void deleteRow() throws SQLException { rs.deleteRow(); }
  /**
   * Label lookup is done by the driver: findColumn gives the 1-based index the driver maps that
   * label to, which is the same index the int-index overloads take.
   */
  @Override public int findColumn(String columnLabel) throws SQLException { return rs.findColumn(columnLabel); }
  @Override public boolean first() throws SQLException { return rs.first(); }
  /**
   * Array, Blob, Clob, Ref, RowId and SQLXML objects come back as the driver made them, so their
   * own calls reach the driver directly and not through any wrapper.
   */
  @Override public Array getArray(String columnLabel) throws SQLException { return rs.getArray(columnLabel); }
  @Override public Array getArray(int columnIndex) throws SQLException { return rs.getArray(columnIndex); }
  @Override public InputStream getAsciiStream(String columnLabel) throws SQLException { return rs.getAsciiStream(columnLabel); }
  @Override public InputStream getAsciiStream(int columnIndex) throws SQLException { return rs.getAsciiStream(columnIndex); }
  @Override public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return rs.getBigDecimal(columnLabel); }
  @Override public BigDecimal getBigDecimal(int columnIndex) throws SQLException { return rs.getBigDecimal(columnIndex); }
  /**
   * The scale overloads are deprecated in JDBC. The scale is forwarded unchanged, and no rounding
   * is done here.
   */
  @Override public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return rs.getBigDecimal(columnLabel, scale); }
  @Override public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { return rs.getBigDecimal(columnIndex, scale); }
  /**
   * The returned streams are the driver's own. By JDBC's rule they should be read in full before
   * the cursor moves or another column is read.
   */
  @Override public InputStream getBinaryStream(String columnLabel) throws SQLException { return rs.getBinaryStream(columnLabel); }
  @Override public InputStream getBinaryStream(int columnIndex) throws SQLException { return rs.getBinaryStream(columnIndex); }
  @Override public Blob getBlob(String columnLabel) throws SQLException { return rs.getBlob(columnLabel); }
  @Override public Blob getBlob(int columnIndex) throws SQLException { return rs.getBlob(columnIndex); }
  @Override public boolean getBoolean(String columnLabel) throws SQLException { return rs.getBoolean(columnLabel); }
  @Override public boolean getBoolean(int columnIndex) throws SQLException { return rs.getBoolean(columnIndex); }
  @Override public byte getByte(String columnLabel) throws SQLException { return rs.getByte(columnLabel); }
  @Override public byte getByte(int columnIndex) throws SQLException { return rs.getByte(columnIndex); }
  @Override public byte[] getBytes(String columnLabel) throws SQLException { return rs.getBytes(columnLabel); }
  @Override public byte[] getBytes(int columnIndex) throws SQLException { return rs.getBytes(columnIndex); }
  @Override public Reader getCharacterStream(String columnLabel) throws SQLException { return rs.getCharacterStream(columnLabel); }
  @Override public Reader getCharacterStream(int columnIndex) throws SQLException { return rs.getCharacterStream(columnIndex); }
  @Override public Clob getClob(String columnLabel) throws SQLException { return rs.getClob(columnLabel); }
  @Override public Clob getClob(int columnIndex) throws SQLException { return rs.getClob(columnIndex); }
  /**
   * Concurrency, holdability and type are the driver's settings for this cursor, fixed when the
   * statement was created.
   */
  @Override public int getConcurrency() throws SQLException { return rs.getConcurrency(); }
  @Override public String getCursorName() throws SQLException { return rs.getCursorName(); }
  /**
   * The Calendar overloads leave time-zone handling to the driver, which uses the calendar's zone
   * to build the Date, Time or Timestamp.
   */
  @Override public Date getDate(String columnLabel) throws SQLException { return rs.getDate(columnLabel); }
  @Override public Date getDate(int columnIndex) throws SQLException { return rs.getDate(columnIndex); }
  @Override public Date getDate(String columnLabel, Calendar cal) throws SQLException { return rs.getDate(columnLabel, cal); }
  @Override public Date getDate(int columnIndex, Calendar cal) throws SQLException { return rs.getDate(columnIndex, cal); }
  @Override public double getDouble(String columnLabel) throws SQLException { return rs.getDouble(columnLabel); }
  @Override public double getDouble(int columnIndex) throws SQLException { return rs.getDouble(columnIndex); }
  /**
   * Fetch direction and size are only hints. They are read from the driver here and set on it by
   * setFetchDirection and setFetchSize below.
   */
  @Override public int getFetchDirection() throws SQLException { return rs.getFetchDirection(); }
  @Override public int getFetchSize() throws SQLException { return rs.getFetchSize(); }
  @Override public float getFloat(String columnLabel) throws SQLException { return rs.getFloat(columnLabel); }
  @Override public float getFloat(int columnIndex) throws SQLException { return rs.getFloat(columnIndex); }
  @Override public int getHoldability() throws SQLException { return rs.getHoldability(); }
  @Override public int getInt(String columnLabel) throws SQLException { return rs.getInt(columnLabel); }
  @Override public int getInt(int columnIndex) throws SQLException { return rs.getInt(columnIndex); }
  @Override public long getLong(String columnLabel) throws SQLException { return rs.getLong(columnLabel); }
  @Override public long getLong(int columnIndex) throws SQLException { return rs.getLong(columnIndex); }
  /**
   * The metadata object is the driver's own, returned unwrapped.
   */
  @Override public ResultSetMetaData getMetaData() throws SQLException { return rs.getMetaData(); }
  /**
   * The N-prefixed getters are for national character columns; any conversion is done by the
   * driver.
   */
  @Override public Reader getNCharacterStream(String columnLabel) throws SQLException { return rs.getNCharacterStream(columnLabel); }
  @Override public Reader getNCharacterStream(int columnIndex) throws SQLException { return rs.getNCharacterStream(columnIndex); }
  @Override public NClob getNClob(String columnLabel) throws SQLException { return rs.getNClob(columnLabel); }
  @Override public NClob getNClob(int columnIndex) throws SQLException { return rs.getNClob(columnIndex); }
  @Override public String getNString(String columnLabel) throws SQLException { return rs.getNString(columnLabel); }
  @Override public String getNString(int columnIndex) throws SQLException { return rs.getNString(columnIndex); }
  @Override public Object getObject(String columnLabel) throws SQLException { return rs.getObject(columnLabel); }
  @Override public Object getObject(int columnIndex) throws SQLException { return rs.getObject(columnIndex); }
  /**
   * The typed getObject overloads convert through the driver. For example, getObject(1,
   * Long.class) asks the driver for column 1 as a Long.
   */
  @Override public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return rs.getObject(columnLabel, type); }
  /**
   * The Map overloads use only the map passed in; no connection-level type map is merged here.
   */
  @Override public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return rs.getObject(columnLabel, map); }
  @Override public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return rs.getObject(columnIndex, type); }
  @Override public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { return rs.getObject(columnIndex, map); }
  @Override public Ref getRef(String columnLabel) throws SQLException { return rs.getRef(columnLabel); }
  @Override public Ref getRef(int columnIndex) throws SQLException { return rs.getRef(columnIndex); }
  /**
   * The row number comes from the driver. By JDBC's rule, 0 means there is no current row, as
   * before the first row or after the last.
   */
  @Override public int getRow() throws SQLException { return rs.getRow(); }
  @Override public RowId getRowId(String columnLabel) throws SQLException { return rs.getRowId(columnLabel); }
  @Override public RowId getRowId(int columnIndex) throws SQLException { return rs.getRowId(columnIndex); }
  @Override public SQLXML getSQLXML(String columnLabel) throws SQLException { return rs.getSQLXML(columnLabel); }
  @Override public SQLXML getSQLXML(int columnIndex) throws SQLException { return rs.getSQLXML(columnIndex); }
  @Override public short getShort(String columnLabel) throws SQLException { return rs.getShort(columnLabel); }
  @Override public short getShort(int columnIndex) throws SQLException { return rs.getShort(columnIndex); }
  @Override public String getString(String columnLabel) throws SQLException { return rs.getString(columnLabel); }
  @Override public String getString(int columnIndex) throws SQLException { return rs.getString(columnIndex); }
  @Override public Time getTime(String columnLabel) throws SQLException { return rs.getTime(columnLabel); }
  @Override public Time getTime(int columnIndex) throws SQLException { return rs.getTime(columnIndex); }
  @Override public Time getTime(String columnLabel, Calendar cal) throws SQLException { return rs.getTime(columnLabel, cal); }
  @Override public Time getTime(int columnIndex, Calendar cal) throws SQLException { return rs.getTime(columnIndex, cal); }
  @Override public Timestamp getTimestamp(String columnLabel) throws SQLException { return rs.getTimestamp(columnLabel); }
  @Override public Timestamp getTimestamp(int columnIndex) throws SQLException { return rs.getTimestamp(columnIndex); }
  @Override public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return rs.getTimestamp(columnLabel, cal); }
  @Override public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return rs.getTimestamp(columnIndex, cal); }
  @Override public int getType() throws SQLException { return rs.getType(); }
  @Override public URL getURL(String columnLabel) throws SQLException { return rs.getURL(columnLabel); }
  @Override public URL getURL(int columnIndex) throws SQLException { return rs.getURL(columnIndex); }
  /**
   * getUnicodeStream is deprecated in JDBC and is passed on unchanged.
   */
  @Override public InputStream getUnicodeStream(String columnLabel) throws SQLException { return rs.getUnicodeStream(columnLabel); }
  @Override public InputStream getUnicodeStream(int columnIndex) throws SQLException { return rs.getUnicodeStream(columnIndex); }
  /**
   * These are the warnings on the driver's result set only; statement warnings are kept
   * separately, and clearWarnings above clears just this chain.
   */
  @Override public SQLWarning getWarnings() throws SQLException { return rs.getWarnings(); }
  /**
   * Writes the insert-row buffer through the driver. The cursor must first be on the insert row,
   * where moveToInsertRow below places it.
   */
  @Override public void insertRow() throws SQLException { rs.insertRow(); }
  @Override public boolean isAfterLast() throws SQLException { return rs.isAfterLast(); }
  @Override public boolean isBeforeFirst() throws SQLException { return rs.isBeforeFirst(); }
  @Override public boolean isClosed() throws SQLException { return rs.isClosed(); }
  @Override public boolean isFirst() throws SQLException { return rs.isFirst(); }
  @Override public boolean isLast() throws SQLException { return rs.isLast(); }
  @Override public boolean last() throws SQLException { return rs.last(); }
  /**
   * These two calls switch the driver's cursor between the insert row and the remembered current
   * row. Values set while on the insert row are only written by insertRow.
   */
  @Override public void moveToCurrentRow() throws SQLException { rs.moveToCurrentRow(); }
  @Override public void moveToInsertRow() throws SQLException { rs.moveToInsertRow(); }
  /**
   * Returns false past the last row. Because the cursor lives only in rs, a loop over the wrapper
   * and one over the driver's result set advance the same position.
   */
  @Override public boolean next() throws SQLException { return rs.next(); }
  @Override public boolean previous() throws SQLException { return rs.previous(); }
  @Override public void refreshRow() throws SQLException { rs.refreshRow(); }
  /**
   * relative(0) leaves the cursor where it is; relative(-2) from row 5 moves it to row 3.
   */
  @Override public boolean relative(int rows) throws SQLException { return rs.relative(rows); }
  /**
   * rowDeleted, rowInserted and rowUpdated report whether the driver detected that change on the
   * current row.
   */
  @Override public boolean rowDeleted() throws SQLException { return rs.rowDeleted(); }
  @Override public boolean rowInserted() throws SQLException { return rs.rowInserted(); }
  @Override public boolean rowUpdated() throws SQLException { return rs.rowUpdated(); }
  @Override public void setFetchDirection(int direction) throws SQLException { rs.setFetchDirection(direction); }
  @Override public void setFetchSize(int rows) throws SQLException { rs.setFetchSize(rows); }
  /**
   * Each update call changes only the current row's buffer in the driver's result set. Nothing is
   * written until updateRow or insertRow runs, and cancelRowUpdates drops the buffered values.
   */
  @Override public void updateArray(String columnLabel, Array x) throws SQLException { rs.updateArray(columnLabel, x); }
  @Override public void updateArray(int columnIndex, Array x) throws SQLException { rs.updateArray(columnIndex, x); }
  @Override public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { rs.updateAsciiStream(columnLabel, x); }
  @Override public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { rs.updateAsciiStream(columnIndex, x); }
  /**
   * The int and long length overloads are forwarded as called, with no widening, so the driver
   * sees the same overload the caller picked. The forms without a length leave the driver to read
   * the stream to its end.
   */
  @Override public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { rs.updateAsciiStream(columnLabel, x, length); }
  @Override public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { rs.updateAsciiStream(columnLabel, x, length); }
  @Override public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { rs.updateAsciiStream(columnIndex, x, length); }
  @Override public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { rs.updateAsciiStream(columnIndex, x, length); }
  @Override public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { rs.updateBigDecimal(columnLabel, x); }
  @Override public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { rs.updateBigDecimal(columnIndex, x); }
  @Override public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { rs.updateBinaryStream(columnLabel, x); }
  @Override public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { rs.updateBinaryStream(columnIndex, x); }
  @Override public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { rs.updateBinaryStream(columnLabel, x, length); }
  @Override public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { rs.updateBinaryStream(columnLabel, x, length); }
  @Override public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { rs.updateBinaryStream(columnIndex, x, length); }
  @Override public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { rs.updateBinaryStream(columnIndex, x, length); }
  @Override public void updateBlob(String columnLabel, InputStream x) throws SQLException { rs.updateBlob(columnLabel, x); }
  @Override public void updateBlob(String columnLabel, Blob x) throws SQLException { rs.updateBlob(columnLabel, x); }
  @Override public void updateBlob(int columnIndex, InputStream x) throws SQLException { rs.updateBlob(columnIndex, x); }
  @Override public void updateBlob(int columnIndex, Blob x) throws SQLException { rs.updateBlob(columnIndex, x); }
  @Override public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { rs.updateBlob(columnLabel, x, length); }
  @Override public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { rs.updateBlob(columnIndex, x, length); }
  @Override public void updateBoolean(String columnLabel, boolean x) throws SQLException { rs.updateBoolean(columnLabel, x); }
  @Override public void updateBoolean(int columnIndex, boolean x) throws SQLException { rs.updateBoolean(columnIndex, x); }
  @Override public void updateByte(String columnLabel, byte x) throws SQLException { rs.updateByte(columnLabel, x); }
  @Override public void updateByte(int columnIndex, byte x) throws SQLException { rs.updateByte(columnIndex, x); }
  @Override public void updateBytes(String columnLabel, byte[] x) throws SQLException { rs.updateBytes(columnLabel, x); }
  @Override public void updateBytes(int columnIndex, byte[] x) throws SQLException { rs.updateBytes(columnIndex, x); }
  @Override public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { rs.updateCharacterStream(columnLabel, x); }
  @Override public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { rs.updateCharacterStream(columnIndex, x); }
  @Override public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { rs.updateCharacterStream(columnLabel, x, length); }
  @Override public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { rs.updateCharacterStream(columnLabel, x, length); }
  @Override public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { rs.updateCharacterStream(columnIndex, x, length); }
  @Override public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { rs.updateCharacterStream(columnIndex, x, length); }
  @Override public void updateClob(String columnLabel, Reader x) throws SQLException { rs.updateClob(columnLabel, x); }
  @Override public void updateClob(String columnLabel, Clob x) throws SQLException { rs.updateClob(columnLabel, x); }
  @Override public void updateClob(int columnIndex, Reader x) throws SQLException { rs.updateClob(columnIndex, x); }
  @Override public void updateClob(int columnIndex, Clob x) throws SQLException { rs.updateClob(columnIndex, x); }
  @Override public void updateClob(String columnLabel, Reader x, long length) throws SQLException { rs.updateClob(columnLabel, x, length); }
  @Override public void updateClob(int columnIndex, Reader x, long length) throws SQLException { rs.updateClob(columnIndex, x, length); }
  @Override public void updateDate(String columnLabel, Date x) throws SQLException { rs.updateDate(columnLabel, x); }
  @Override public void updateDate(int columnIndex, Date x) throws SQLException { rs.updateDate(columnIndex, x); }
  @Override public void updateDouble(String columnLabel, double x) throws SQLException { rs.updateDouble(columnLabel, x); }
  @Override public void updateDouble(int columnIndex, double x) throws SQLException { rs.updateDouble(columnIndex, x); }
  @Override public void updateFloat(String columnLabel, float x) throws SQLException { rs.updateFloat(columnLabel, x); }
  @Override public void updateFloat(int columnIndex, float x) throws SQLException { rs.updateFloat(columnIndex, x); }
  @Override public void updateInt(String columnLabel, int x) throws SQLException { rs.updateInt(columnLabel, x); }
  @Override public void updateInt(int columnIndex, int x) throws SQLException { rs.updateInt(columnIndex, x); }
  @Override public void updateLong(String columnLabel, long x) throws SQLException { rs.updateLong(columnLabel, x); }
  @Override public void updateLong(int columnIndex, long x) throws SQLException { rs.updateLong(columnIndex, x); }
  @Override public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { rs.updateNCharacterStream(columnLabel, x); }
  @Override public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { rs.updateNCharacterStream(columnIndex, x); }
  @Override public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { rs.updateNCharacterStream(columnLabel, x, length); }
  @Override public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { rs.updateNCharacterStream(columnIndex, x, length); }
  @Override public void updateNClob(String columnLabel, Reader x) throws SQLException { rs.updateNClob(columnLabel, x); }
  @Override public void updateNClob(String columnLabel, NClob x) throws SQLException { rs.updateNClob(columnLabel, x); }
  @Override public void updateNClob(int columnIndex, Reader x) throws SQLException { rs.updateNClob(columnIndex, x); }
  @Override public void updateNClob(int columnIndex, NClob x) throws SQLException { rs.updateNClob(columnIndex, x); }
  @Override public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { rs.updateNClob(columnLabel, x, length); }
  @Override public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { rs.updateNClob(columnIndex, x, length); }
  @Override public void updateNString(String columnLabel, String x) throws SQLException { rs.updateNString(columnLabel, x); }
  @Override public void updateNString(int columnIndex, String x) throws SQLException { rs.updateNString(columnIndex, x); }
  /**
   * Sets the column to SQL NULL in the row buffer, which is written like any other update call.
   */
  @Override public void updateNull(String columnLabel) throws SQLException { rs.updateNull(columnLabel); }
  @Override public void updateNull(int columnIndex) throws SQLException { rs.updateNull(columnIndex); }
  @Override public void updateObject(String columnLabel, Object x) throws SQLException { rs.updateObject(columnLabel, x); }
  @Override public void updateObject(int columnIndex, Object x) throws SQLException { rs.updateObject(columnIndex, x); }
  /**
   * scaleOrLength is passed on as given. Per JDBC, the driver reads it as the decimal scale for
   * numeric values or as the length for streams and readers.
   */
  @Override public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { rs.updateObject(columnLabel, x, scaleOrLength); }
  @Override public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { rs.updateObject(columnIndex, x, scaleOrLength); }
  @Override public void updateRef(String columnLabel, Ref x) throws SQLException { rs.updateRef(columnLabel, x); }
  @Override public void updateRef(int columnIndex, Ref x) throws SQLException { rs.updateRef(columnIndex, x); }
  /**
   * Writes the buffered changes of the current row through the driver; this is the step that makes
   * the update calls above take effect.
   */
  @Override public void updateRow() throws SQLException { rs.updateRow(); }
  @Override public void updateRowId(String columnLabel, RowId x) throws SQLException { rs.updateRowId(columnLabel, x); }
  @Override public void updateRowId(int columnIndex, RowId x) throws SQLException { rs.updateRowId(columnIndex, x); }
  @Override public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { rs.updateSQLXML(columnLabel, x); }
  @Override public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { rs.updateSQLXML(columnIndex, x); }
  @Override public void updateShort(String columnLabel, short x) throws SQLException { rs.updateShort(columnLabel, x); }
  @Override public void updateShort(int columnIndex, short x) throws SQLException { rs.updateShort(columnIndex, x); }
  @Override public void updateString(String columnLabel, String x) throws SQLException { rs.updateString(columnLabel, x); }
  @Override public void updateString(int columnIndex, String x) throws SQLException { rs.updateString(columnIndex, x); }
  @Override public void updateTime(String columnLabel, Time x) throws SQLException { rs.updateTime(columnLabel, x); }
  @Override public void updateTime(int columnIndex, Time x) throws SQLException { rs.updateTime(columnIndex, x); }
  /**
   * updateTime and updateTimestamp take no Calendar, so by JDBC's rule the driver uses the default
   * time zone of the virtual machine.
   */
  @Override public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { rs.updateTimestamp(columnLabel, x); }
  @Override public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { rs.updateTimestamp(columnIndex, x); }
  /**
   * Answers for the last getter served by the driver's result set. Since every getter here
   * delegates, it matches the last value read through this wrapper.
   */
  @Override public boolean wasNull() throws SQLException { return rs.wasNull(); }
}
