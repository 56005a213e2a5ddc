/*
 * Keeps one column value with its null flag and a text cache, and turns it into the types a JDBC
 * getter asks for. Each conversion starts from getObject, which a subclass overrides: getString
 * formats that object, the precision form of getString caches the text, and the number getters
 * pass it through toNumber. The cache lasts until clearValue, copyFrom or a subclass setter drops
 * it, so a setter must reset cacheValid and cache as those two do. The calendar helpers shift Date
 * and Time values between the default zone and a calendar's zone.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquautil.ConversionContext;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Base of the column values. The getters of dates, times, bytes, streams and LOBs here refuse the
 * conversion with error 6024, and a subclass overrides those its type supports. Text and the
 * number getters convert what getObject returns, and refuse a value that is no number.
 */
public abstract class EloquaColumn {

    /**
     * Starts true, so a column reads as NULL until a subclass stores a value.
     */
    public boolean isNull = true;

    /** The type code of the value. */
    public int sqlType;

    protected Object[] rawValues;

    protected boolean rawSet;

    /** The value's text, kept by getString(int, ExceptionFactory) while cacheValid. */
    protected boolean cacheValid;

    /**
     * Holds only the String that getString gave, which the cast in getString(int,
     * ExceptionFactory) relies on.
     */
    protected Object cache;

    public EloquaConnection owner;

    /**
     * Supplies the error helper that EloquaNumericColumn.copyFrom passes to the source's
     * getDouble.
     */
    public ColumnMetadata metadata;

    public BaseConnection connection;

    /**
     * Used for operations this class does not implement at all, as distinct from error 6024, which
     * refuses one conversion of a value.
     */
    private SQLException misuse(String method) {
        return new SQLException("It is a development-time error to call '" + method
            + "' on this BaseData object.", "HY000");
    }

    public void initialize(ColumnMetadata meta) {
        this.metadata = meta;
    }

    public EloquaColumn copy() throws SQLException {
        throw misuse("copy");
    }

    /** Takes the source's null state; subclasses then take its value. */
    public void copyFrom(EloquaColumn source) throws SQLException {
        isNull = source.isNull;
        // The cached text belongs to the old value and must not survive the copy.
        cacheValid = false;
        cache = null;
    }

    public void writeTo(ColumnDataWriter out) throws SQLException {
        throw misuse("writeTo");
    }

    public void readFrom(ColumnDataReader in) throws SQLException {
        throw misuse("readFrom");
    }

    /**
     * The type code is not kept; the column only becomes NULL.
     */
    public void setNull(int sqlType) throws SQLException {
        clearValue();
    }

    public void clearValue() {
        isNull = true;
        cacheValid = false;
        cache = null;
    }

    public void setWrapStreams(boolean wrap) {
    }

    public void setLobValue(LobData value) throws SQLException {
        throw misuse("setLobValue");
    }

    public void setObject(int sqlType, Object value) throws SQLException {
        throw misuse("setObject");
    }

    public void setString(String value, int sqlType) throws SQLException {
        throw misuse("setString");
    }

    public boolean supportsType(int sqlType) {
        return sqlType == this.sqlType;
    }

    /** Takes the value from rawValues; the columns here are set directly and have none. */
    protected void loadRaw() throws SQLException {
    }

    public boolean valueIsNull() {
        return isNull;
    }

    public boolean isLob() {
        return false;
    }

    /** The character LOB is the only LOB column. */
    public boolean isClob() {
        // isLob is false here, so a subclass that overrides only isLob to return true also reports
        // itself a CLOB.
        return isLob();
    }

    public boolean isBlob() {
        return false;
    }

    public boolean isXml() {
        return false;
    }

    public Object getXml() throws SQLException {
        // Without an XML subclass this is the plain object value.
        return getObject();
    }

    public Object getObject() throws SQLException {
        throw misuse("getObject");
    }

    public String getString() throws SQLException {
        Object o = getObject();
        // NULL gives null, not the text "null".
        return o == null ? null : o.toString();
    }

    public String getText() throws SQLException {
        return getString();
    }

    /** -1 means no limit; otherwise the text is cut to precision characters. */
    public String getString(int precision, ExceptionFactory f) throws SQLException {
        if (isNull) {
            return null;
        }
        // The text is built once and reused by later calls with any precision; the cut below works
        // on the cached full text, so a short precision never shortens what later calls see. With
        // precision 3 the text "12345" gives "123"; with -1 it stays whole.
        if (!cacheValid) {
            cache = getString();
            cacheValid = true;
        }
        String s = (String) cache;
        return precision != -1 && s.length() > precision ? s.substring(0, precision) : s;
    }

    /** null for NULL, else a number from a Number, a Boolean (1 or 0) or a numeric text. */
    private Number toNumber(ExceptionFactory f) throws SQLException {
        // getObject runs first, so a class that does not override it fails with the misuse error
        // before any conversion.
        Object o = getObject();
        try {
            if (o == null || o instanceof Number) {
                return (Number) o;
            } else if (o instanceof Boolean) {
                return ((Boolean) o) ? 1 : 0;
            } else if (o instanceof String) {
                // Surrounding blanks are trimmed, so " 12.5 " gives 12.5; text such as "abc"
                // throws NumberFormatException, which the empty catch sends on to error 6024
                // below.
                return new BigDecimal(((String) o).trim());
            }
        } catch (NumberFormatException e) {
        }
        // Reached as well for any other object type, such as a byte array.
        throw f.createException(6024);
    }

    public boolean getBoolean(ExceptionFactory f) throws SQLException {
        Number n = toNumber(f);
        // NULL reads as false and any nonzero value as true, so 0.4 gives true.
        return n != null && n.doubleValue() != 0;
    }

    public int getInt(ExceptionFactory f) throws SQLException {
        Number n = toNumber(f);
        // NULL gives 0; intValue drops any fraction, so 12.7 gives 12, and a Long beyond the int
        // range wraps to its low 32 bits.
        return n == null ? 0 : n.intValue();
    }

    public long getLong(ExceptionFactory f) throws SQLException {
        Number n = toNumber(f);
        return n == null ? 0 : n.longValue();
    }

    public double getDouble(ExceptionFactory f) throws SQLException {
        Number n = toNumber(f);
        return n == null ? 0 : n.doubleValue();
    }

    public BigDecimal getBigDecimal(ExceptionFactory f) throws SQLException {
        Number n = toNumber(f);
        try {
            // Going through toString keeps the decimal text of a double, so 0.1 gives exactly 0.1
            // rather than its binary expansion; NaN or Infinity has no decimal form and ends in
            // error 6024.
            return n == null || n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
        } catch (NumberFormatException e) {
            throw f.createException(6024);
        }
    }

    public byte[] getBytes(int precision, ConversionContext context, ExceptionFactory f)
    throws SQLException {
        throw f.createException(6024);
    }

    public Date getDate(int precision, ExceptionFactory f) throws SQLException {
        throw f.createException(6024);
    }

    public Date getDate(int precision, Calendar cal, ExceptionFactory f) throws SQLException {
        throw f.createException(6024);
    }

    public Time getTime() throws SQLException {
        throw misuse("getTime");
    }

    public Time getTime(int precision, ExceptionFactory f) throws SQLException {
        throw f.createException(6024);
    }

    public Time getTime(int precision, Calendar cal, ExceptionFactory f) throws SQLException {
        throw f.createException(6024);
    }

    public DriverTimestamp getTimestamp(int precision, ExceptionFactory f) throws SQLException {
        throw f.createException(6024);
    }

    public DriverTimestamp getTimestamp(int precision, Calendar cal, ExceptionFactory f)
    throws SQLException {
        throw f.createException(6024);
    }

    public InputStream getAsciiStream(int precision, EloquaConnection c, ExceptionFactory f)
    throws SQLException {
        throw f.createException(6024);
    }

    public InputStream getAsciiStream(int precision, EloquaConnection c, ExceptionFactory f,
        boolean markLobAsRead) throws SQLException {
        // The flag is ignored here, so a subclass that overrides the three-argument form serves
        // both.
        return getAsciiStream(precision, c, f);
    }

    public Reader getCharacterStream(int precision, EloquaConnection c, ExceptionFactory f)
    throws SQLException {
        throw f.createException(6024);
    }

    public Reader getCharacterStream(int precision, EloquaConnection c, ExceptionFactory f,
        boolean markLobAsRead) throws SQLException {
        return getCharacterStream(precision, c, f);
    }

    public InputStream getBinaryStream(int precision, EloquaConnection c, ExceptionFactory f)
    throws SQLException {
        throw f.createException(6024);
    }

    public InputStream getBinaryStream(int precision, EloquaConnection c, ExceptionFactory f,
        boolean markLobAsRead) throws SQLException {
        return getBinaryStream(precision, c, f);
    }

    public Clob getRawClob() throws SQLException {
        // Null means no CLOB is held; getClob below is what refuses the conversion.
        return null;
    }

    public Clob getClob(EloquaConnection c, ExceptionFactory f) throws SQLException {
        throw f.createException(6024);
    }

    public Blob getBlob(EloquaConnection c, ExceptionFactory f) throws SQLException {
        throw f.createException(6024);
    }

    /** The error for a failed conversion; a subclass first frees what the value holds. */
    protected SQLException wrapError(ExceptionFactory f) throws SQLException {
        return f.createException(6024);
    }

    /**
     * Reads the wall-clock time of value in the default zone as the same wall-clock time in cal's
     * zone; toLocal goes the other way.
     */
    protected Date applyCalendar(Date value, Calendar cal, boolean toLocal) {
        return new Date(moveZone(value.getTime(), cal, toLocal));
    }

    protected Time applyCalendar(Time value, Calendar cal, boolean toLocal) {
        return new Time(moveZone(value.getTime(), cal, toLocal));
    }

    private static long moveZone(long time, Calendar cal, boolean toLocal) {
        // Both offsets are taken at the value's own instant, so a daylight-saving change applies
        // as it stood then. With the default zone at UTC+1 and cal at UTC the shift is 3600000 ms:
        // 10:00 local, the instant 09:00Z, becomes 10:00Z, and toLocal subtracts the shift back.
        long shift = TimeZone.getDefault().getOffset(time) - cal.getTimeZone().getOffset(time);
        return toLocal ? time - shift : time + shift;
    }
}
