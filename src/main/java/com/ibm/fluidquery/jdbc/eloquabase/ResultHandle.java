package com.ibm.fluidquery.jdbc.eloquabase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.*;
import java.util.Calendar;

/**
 * The java.sql.ResultSet of a statement: reads its ReadOptions cursor forward, and each getter
 * converts the current row's column value (an EloquaColumn) to what it asks for. The result is
 * read only, so updates and moving back are refused.
 */
public class ResultHandle implements ResultSet {

    private final EloquaStatement statement;
    private final QueryOptions options;
    private final ReadOptions cursor;
    private final EloquaConnection owner;
    private final ExceptionFactory errors;
    private EloquaColumn last;
    private int row;
    private boolean onRow, done;

    public ResultHandle(EloquaStatement statement, QueryOptions options, ReadOptions cursor) {
        this.statement = statement;
        this.options = options;
        this.cursor = cursor;
        owner = statement.connection;
        errors = owner.getExceptionFactory();
    }

    static SQLException unsupported() {
        return new SQLFeatureNotSupportedException("This operation is not supported.", "0A000");
    }

    private void checkOpen() throws SQLException {
        if (cursor.isClosed())
            throw errors.createException(6009);
    }

    /** The column of the current row at the 1-based index; wasNull then tells whether it is NULL. */
    private EloquaColumn column(int index) throws SQLException {
        checkOpen();
        if (!onRow)
            throw new SQLException("The result set is not on a row.", "24000");
        if (index < 1 || index > cursor.columnInfo.length)
            throw new SQLException("The column index " + index + " is out of range.", "07009");
        return last = cursor.getColumn(index, 0);
    }

    @Override public boolean next() throws SQLException {
        checkOpen();
        onRow = !done && cursor.next(row + 1);
        done = !onRow;
        if (onRow)
            ++row;
        return onRow;
    }

    @Override public void close() throws SQLException {
        if (!cursor.isClosed())
            cursor.close();
    }

    @Override public int findColumn(String label) throws SQLException {
        checkOpen();
        for (int i = 0; i < cursor.columnInfo.length; ++i)
            if (cursor.columnInfo[i].name.equalsIgnoreCase(label))
                return i + 1;
        throw new SQLException("The result set has no column " + label + ".", "42S22");
    }

    @Override public boolean wasNull() { return last != null && last.isNull; }
    @Override public String getString(int i) throws SQLException { return column(i).getString(-1, errors); }
    @Override public boolean getBoolean(int i) throws SQLException { return column(i).getBoolean(errors); }
    @Override public byte getByte(int i) throws SQLException { return (byte) column(i).getInt(errors); }
    @Override public short getShort(int i) throws SQLException { return (short) column(i).getInt(errors); }
    @Override public int getInt(int i) throws SQLException { return column(i).getInt(errors); }
    @Override public long getLong(int i) throws SQLException { return column(i).getLong(errors); }
    @Override public float getFloat(int i) throws SQLException { return (float) column(i).getDouble(errors); }
    @Override public double getDouble(int i) throws SQLException { return column(i).getDouble(errors); }
    @Override public BigDecimal getBigDecimal(int i) throws SQLException { return column(i).getBigDecimal(errors); }
    @Override public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
        BigDecimal d = getBigDecimal(i);
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }
    @Override public byte[] getBytes(int i) throws SQLException { return column(i).getBytes(-1, null, errors); }
    @Override public Date getDate(int i) throws SQLException { return column(i).getDate(-1, errors); }
    @Override public Date getDate(int i, Calendar cal) throws SQLException { return column(i).getDate(-1, cal, errors); }
    @Override public Time getTime(int i) throws SQLException { return column(i).getTime(-1, errors); }
    @Override public Time getTime(int i, Calendar cal) throws SQLException { return column(i).getTime(-1, cal, errors); }
    @Override public Timestamp getTimestamp(int i) throws SQLException { return column(i).getTimestamp(-1, errors); }
    @Override public Timestamp getTimestamp(int i, Calendar cal) throws SQLException { return column(i).getTimestamp(-1, cal, errors); }
    @Override public InputStream getAsciiStream(int i) throws SQLException { return column(i).getAsciiStream(-1, owner, errors); }
    @Override public InputStream getBinaryStream(int i) throws SQLException { return column(i).getBinaryStream(-1, owner, errors); }
    @Override public Reader getCharacterStream(int i) throws SQLException { return column(i).getCharacterStream(-1, owner, errors); }
    @Override public Reader getNCharacterStream(int i) throws SQLException { return getCharacterStream(i); }
    @Override public String getNString(int i) throws SQLException { return getString(i); }
    @Override public Object getObject(int i) throws SQLException { return column(i).getObject(); }
    @Override public Clob getClob(int i) throws SQLException { return column(i).getClob(owner, errors); }
    @Override public NClob getNClob(int i) throws SQLException { return LobConverters.toNClob(column(i), owner, errors); }
    @Override public SQLXML getSQLXML(int i) throws SQLException { return LobConverters.toSQLXML(column(i), owner, errors); }
    @Override public Blob getBlob(int i) throws SQLException { return column(i).getBlob(owner, errors); }
    @Override public String getString(String c) throws SQLException { return getString(findColumn(c)); }
    @Override public boolean getBoolean(String c) throws SQLException { return getBoolean(findColumn(c)); }
    @Override public byte getByte(String c) throws SQLException { return getByte(findColumn(c)); }
    @Override public short getShort(String c) throws SQLException { return getShort(findColumn(c)); }
    @Override public int getInt(String c) throws SQLException { return getInt(findColumn(c)); }
    @Override public long getLong(String c) throws SQLException { return getLong(findColumn(c)); }
    @Override public float getFloat(String c) throws SQLException { return getFloat(findColumn(c)); }
    @Override public double getDouble(String c) throws SQLException { return getDouble(findColumn(c)); }
    @Override public BigDecimal getBigDecimal(String c) throws SQLException { return getBigDecimal(findColumn(c)); }
    @Override public BigDecimal getBigDecimal(String c, int scale) throws SQLException { return getBigDecimal(findColumn(c), scale); }
    @Override public byte[] getBytes(String c) throws SQLException { return getBytes(findColumn(c)); }
    @Override public Date getDate(String c) throws SQLException { return getDate(findColumn(c)); }
    @Override public Date getDate(String c, Calendar cal) throws SQLException { return getDate(findColumn(c), cal); }
    @Override public Time getTime(String c) throws SQLException { return getTime(findColumn(c)); }
    @Override public Time getTime(String c, Calendar cal) throws SQLException { return getTime(findColumn(c), cal); }
    @Override public Timestamp getTimestamp(String c) throws SQLException { return getTimestamp(findColumn(c)); }
    @Override public Timestamp getTimestamp(String c, Calendar cal) throws SQLException { return getTimestamp(findColumn(c), cal); }
    @Override public InputStream getAsciiStream(String c) throws SQLException { return getAsciiStream(findColumn(c)); }
    @Override public InputStream getBinaryStream(String c) throws SQLException { return getBinaryStream(findColumn(c)); }
    @Override public Reader getCharacterStream(String c) throws SQLException { return getCharacterStream(findColumn(c)); }
    @Override public Reader getNCharacterStream(String c) throws SQLException { return getCharacterStream(findColumn(c)); }
    @Override public String getNString(String c) throws SQLException { return getString(findColumn(c)); }
    @Override public Object getObject(String c) throws SQLException { return getObject(findColumn(c)); }
    @Override public Clob getClob(String c) throws SQLException { return getClob(findColumn(c)); }
    @Override public NClob getNClob(String c) throws SQLException { return getNClob(findColumn(c)); }
    @Override public SQLXML getSQLXML(String c) throws SQLException { return getSQLXML(findColumn(c)); }
    @Override public Blob getBlob(String c) throws SQLException { return getBlob(findColumn(c)); }

    @Override public ResultSetMetaData getMetaData() throws SQLException { checkOpen(); return new ResultMetaData(cursor.columnInfo, statement.handle.getEngine()); }
    @Override public Statement getStatement() { return statement; }
    @Override public boolean isClosed() { return cursor.isClosed(); }
    @Override public int getRow() { return onRow ? row : 0; }
    @Override public boolean isBeforeFirst() { return row == 0 && !done; }
    @Override public boolean isAfterLast() { return done && row > 0; }
    @Override public boolean isFirst() { return onRow && row == 1; }
    @Override public int getType() { return options.type; }
    @Override public int getConcurrency() { return options.concurrency; }
    @Override public int getHoldability() { return options.holdability; }
    @Override public int getFetchSize() { return options.fetchSize; }
    @Override public void setFetchSize(int rows) { options.fetchSize = rows; }
    @Override public int getFetchDirection() { return FETCH_FORWARD; }
    @Override public void setFetchDirection(int direction) throws SQLException { if (direction != FETCH_FORWARD) throw unsupported(); }
    @Override public SQLWarning getWarnings() { return null; }
    @Override public void clearWarnings() { }
    @Override public boolean rowUpdated() { return false; }
    @Override public boolean rowInserted() { return false; }
    @Override public boolean rowDeleted() { return false; }
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw unsupported(); }
    @Override public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }

    // Moving back or to a given row, updates and the rarer value kinds:
    @Override public InputStream getUnicodeStream(int i) throws SQLException { throw unsupported(); }
    @Override public InputStream getUnicodeStream(String c) throws SQLException { throw unsupported(); }
    @Override public String getCursorName() throws SQLException { throw unsupported(); }
    @Override public boolean isLast() throws SQLException { throw unsupported(); }
    @Override public void beforeFirst() throws SQLException { throw unsupported(); }
    @Override public void afterLast() throws SQLException { throw unsupported(); }
    @Override public boolean first() throws SQLException { throw unsupported(); }
    @Override public boolean last() throws SQLException { throw unsupported(); }
    @Override public boolean absolute(int row) throws SQLException { throw unsupported(); }
    @Override public boolean relative(int rows) throws SQLException { throw unsupported(); }
    @Override public boolean previous() throws SQLException { throw unsupported(); }
    @Override public void updateNull(int i) throws SQLException { throw unsupported(); }
    @Override public void updateBoolean(int i, boolean x) throws SQLException { throw unsupported(); }
    @Override public void updateByte(int i, byte x) throws SQLException { throw unsupported(); }
    @Override public void updateShort(int i, short x) throws SQLException { throw unsupported(); }
    @Override public void updateInt(int i, int x) throws SQLException { throw unsupported(); }
    @Override public void updateLong(int i, long x) throws SQLException { throw unsupported(); }
    @Override public void updateFloat(int i, float x) throws SQLException { throw unsupported(); }
    @Override public void updateDouble(int i, double x) throws SQLException { throw unsupported(); }
    @Override public void updateBigDecimal(int i, BigDecimal x) throws SQLException { throw unsupported(); }
    @Override public void updateString(int i, String x) throws SQLException { throw unsupported(); }
    @Override public void updateBytes(int i, byte[] x) throws SQLException { throw unsupported(); }
    @Override public void updateDate(int i, Date x) throws SQLException { throw unsupported(); }
    @Override public void updateTime(int i, Time x) throws SQLException { throw unsupported(); }
    @Override public void updateTimestamp(int i, Timestamp x) throws SQLException { throw unsupported(); }
    @Override public void updateAsciiStream(int i, InputStream x, int length) throws SQLException { throw unsupported(); }
    @Override public void updateBinaryStream(int i, InputStream x, int length) throws SQLException { throw unsupported(); }
    @Override public void updateCharacterStream(int i, Reader x, int length) throws SQLException { throw unsupported(); }
    @Override public void updateObject(int i, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
    @Override public void updateObject(int i, Object x) throws SQLException { throw unsupported(); }
    @Override public void updateNull(String c) throws SQLException { throw unsupported(); }
    @Override public void updateBoolean(String c, boolean x) throws SQLException { throw unsupported(); }
    @Override public void updateByte(String c, byte x) throws SQLException { throw unsupported(); }
    @Override public void updateShort(String c, short x) throws SQLException { throw unsupported(); }
    @Override public void updateInt(String c, int x) throws SQLException { throw unsupported(); }
    @Override public void updateLong(String c, long x) throws SQLException { throw unsupported(); }
    @Override public void updateFloat(String c, float x) throws SQLException { throw unsupported(); }
    @Override public void updateDouble(String c, double x) throws SQLException { throw unsupported(); }
    @Override public void updateBigDecimal(String c, BigDecimal x) throws SQLException { throw unsupported(); }
    @Override public void updateString(String c, String x) throws SQLException { throw unsupported(); }
    @Override public void updateBytes(String c, byte[] x) throws SQLException { throw unsupported(); }
    @Override public void updateDate(String c, Date x) throws SQLException { throw unsupported(); }
    @Override public void updateTime(String c, Time x) throws SQLException { throw unsupported(); }
    @Override public void updateTimestamp(String c, Timestamp x) throws SQLException { throw unsupported(); }
    @Override public void updateAsciiStream(String c, InputStream x, int length) throws SQLException { throw unsupported(); }
    @Override public void updateBinaryStream(String c, InputStream x, int length) throws SQLException { throw unsupported(); }
    @Override public void updateCharacterStream(String c, Reader x, int length) throws SQLException { throw unsupported(); }
    @Override public void updateObject(String c, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
    @Override public void updateObject(String c, Object x) throws SQLException { throw unsupported(); }
    @Override public void insertRow() throws SQLException { throw unsupported(); }
    @Override public void updateRow() throws SQLException { throw unsupported(); }
    @Override public void deleteRow() throws SQLException { throw unsupported(); }
    @Override public void refreshRow() throws SQLException { throw unsupported(); }
    @Override public void cancelRowUpdates() throws SQLException { throw unsupported(); }
    @Override public void moveToInsertRow() throws SQLException { throw unsupported(); }
    @Override public void moveToCurrentRow() throws SQLException { throw unsupported(); }
    @Override public Object getObject(int i, java.util.Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
    @Override public Ref getRef(int i) throws SQLException { throw unsupported(); }
    @Override public Array getArray(int i) throws SQLException { throw unsupported(); }
    @Override public Object getObject(String c, java.util.Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
    @Override public Ref getRef(String c) throws SQLException { throw unsupported(); }
    @Override public Array getArray(String c) throws SQLException { throw unsupported(); }
    @Override public java.net.URL getURL(int i) throws SQLException { throw unsupported(); }
    @Override public java.net.URL getURL(String c) throws SQLException { throw unsupported(); }
    @Override public void updateRef(int i, Ref x) throws SQLException { throw unsupported(); }
    @Override public void updateRef(String c, Ref x) throws SQLException { throw unsupported(); }
    @Override public void updateBlob(int i, Blob x) throws SQLException { throw unsupported(); }
    @Override public void updateBlob(String c, Blob x) throws SQLException { throw unsupported(); }
    @Override public void updateClob(int i, Clob x) throws SQLException { throw unsupported(); }
    @Override public void updateClob(String c, Clob x) throws SQLException { throw unsupported(); }
    @Override public void updateArray(int i, Array x) throws SQLException { throw unsupported(); }
    @Override public void updateArray(String c, Array x) throws SQLException { throw unsupported(); }
    @Override public RowId getRowId(int i) throws SQLException { throw unsupported(); }
    @Override public RowId getRowId(String c) throws SQLException { throw unsupported(); }
    @Override public void updateRowId(int i, RowId x) throws SQLException { throw unsupported(); }
    @Override public void updateRowId(String c, RowId x) throws SQLException { throw unsupported(); }
    @Override public void updateNString(int i, String x) throws SQLException { throw unsupported(); }
    @Override public void updateNString(String c, String x) throws SQLException { throw unsupported(); }
    @Override public void updateNClob(int i, NClob x) throws SQLException { throw unsupported(); }
    @Override public void updateNClob(String c, NClob x) throws SQLException { throw unsupported(); }
    @Override public void updateSQLXML(int i, SQLXML x) throws SQLException { throw unsupported(); }
    @Override public void updateSQLXML(String c, SQLXML x) throws SQLException { throw unsupported(); }
    @Override public void updateNCharacterStream(int i, Reader x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateNCharacterStream(String c, Reader x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateAsciiStream(int i, InputStream x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateBinaryStream(int i, InputStream x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateCharacterStream(int i, Reader x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateAsciiStream(String c, InputStream x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateBinaryStream(String c, InputStream x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateCharacterStream(String c, Reader x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateBlob(int i, InputStream x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateBlob(String c, InputStream x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateClob(int i, Reader x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateClob(String c, Reader x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateNClob(int i, Reader x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateNClob(String c, Reader x, long length) throws SQLException { throw unsupported(); }
    @Override public void updateNCharacterStream(int i, Reader x) throws SQLException { throw unsupported(); }
    @Override public void updateNCharacterStream(String c, Reader x) throws SQLException { throw unsupported(); }
    @Override public void updateAsciiStream(int i, InputStream x) throws SQLException { throw unsupported(); }
    @Override public void updateBinaryStream(int i, InputStream x) throws SQLException { throw unsupported(); }
    @Override public void updateCharacterStream(int i, Reader x) throws SQLException { throw unsupported(); }
    @Override public void updateAsciiStream(String c, InputStream x) throws SQLException { throw unsupported(); }
    @Override public void updateBinaryStream(String c, InputStream x) throws SQLException { throw unsupported(); }
    @Override public void updateCharacterStream(String c, Reader x) throws SQLException { throw unsupported(); }
    @Override public void updateBlob(int i, InputStream x) throws SQLException { throw unsupported(); }
    @Override public void updateBlob(String c, InputStream x) throws SQLException { throw unsupported(); }
    @Override public void updateClob(int i, Reader x) throws SQLException { throw unsupported(); }
    @Override public void updateClob(String c, Reader x) throws SQLException { throw unsupported(); }
    @Override public void updateNClob(int i, Reader x) throws SQLException { throw unsupported(); }
    @Override public void updateNClob(String c, Reader x) throws SQLException { throw unsupported(); }
    @Override public <T> T getObject(int i, Class<T> type) throws SQLException { throw unsupported(); }
    @Override public <T> T getObject(String c, Class<T> type) throws SQLException { throw unsupported(); }
}
