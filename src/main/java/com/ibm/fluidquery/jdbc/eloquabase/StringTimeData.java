/*
 * Holds a time column value as text and parses it with java.sql.Time.valueOf, so the text must be
 * in hh:mm:ss form. The value is set by loadRaw, setString, setObject, copyFrom or readFrom.
 * getBytes cuts to precision in bytes and getString cuts in characters, and the byte getters
 * encode the text as UTF-16BE. Timestamps either keep the time of day on a fixed day or go through
 * a code-12 column from the owner's dataFactory. setWrapStreams lets a caller turn off stream
 * wrapping and capping.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquautil.ConversionContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

public class StringTimeData extends EloquaColumn {
    private static String footprint = "$Revision: #1 $";

    /**
     * Only getTime without a Calendar and getTimestamp with a Calendar trim this text before
     * parsing. The other parsing getters use it as stored.
     */
    private String text;

    /**
     * Changed through setWrapStreams. When it is false, both binary-stream getters return a plain
     * ByteArrayInputStream with no cap.
     */
    private boolean wrapStreams = true;

    public StringTimeData() {
        super();

        // copyFrom resets sqlType to this code. setNull, setString and setObject keep the caller's
        // code instead.
        sqlType = 202;
    }

    @Override
    public void setWrapStreams(boolean wrap) {
        wrapStreams = wrap;
    }

    @Override
    public void copyFrom(EloquaColumn source) throws SQLException {
        super.copyFrom(source);

        // Only another StringTimeData can supply a non-null value. Any other source class raises
        // an HY000 SQLException after the base copy.
        if (!isNull)
            if (source instanceof StringTimeData)
                text = ((StringTimeData)source).text;
            else
                throw new SQLException(
                    "It is a development-time error to call 'populate' with this BaseData object.", "HY000");

        sqlType = 202;
    }

    @Override
    protected void loadRaw() throws SQLException {
        // The first raw slot must be a String or null. Null makes the column SQL NULL.
        String str = (String)rawValues[0];
        if (str == null) {
            isNull = true;
            text = null;
        } else {
            isNull = false;
            text = str;
        }
    }

    @Override
    public void setNull(int sqlType) throws SQLException {
        if (!supportsType(sqlType)) {
            throw new SQLException(
                "It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
        }
       
        isNull = true;
        this.sqlType = sqlType;
        text = null;

        rawSet = false;
        rawValues = null;
    }

    @Override
    public void setString(String str, int sqlType) throws SQLException {  
        // The caller's sqlType is kept, and the text is stored unparsed.
        this.sqlType = sqlType;
        
        rawSet = false;
        rawValues = null;
        
        if (str == null) {
            isNull = true; 
            text = null;
        } else {
            isNull = false;
            text = str;
        }
    }

    @Override
    public void setObject(int sqlType, Object o) throws SQLException {
        this.sqlType = sqlType;
    
        rawSet = false;
        rawValues = null;
        if (o == null) {
            isNull = true;
            text = null;
        } else {
            isNull = false;
            // Only String objects are accepted. Parsing happens later, in the getters.
            text = (String)o;
        }
    }

    @Override
    public Object getObject() throws SQLException {
        // Parses on each call. With no catch here, bad text surfaces as Time.valueOf's
        // IllegalArgumentException.
        if (isNull)
            return null;
        else
            return Time.valueOf(text);
    }

    @Override
    public byte[] getBytes(int precision, ConversionContext stmt, ExceptionFactory conn)
    throws SQLException {
        if (isNull)
            return null;
        else {
            try {
                byte[] b = text.getBytes("UTF-16BE");

                // Precision counts bytes here. An 8-character text gives 16 bytes, and precision 5
                // keeps the first 5 of them.
                if ((precision != -1) && (b.length > precision)) {
                    byte[] barr = new byte[precision];
                    System.arraycopy(b, 0, barr, 0, precision);
                    b = barr;
                }

                return b;
            } catch (Exception e) {
                if (e instanceof SQLException) {
                    throw (SQLException)e;
                } else {
                    throw conn.createException(6024);
                }
            }
        }
    }

    @Override
    public String getString(int precision, ExceptionFactory conn)
    throws SQLException {
        if (isNull)
            return null;
        else {
            try {
                String retval = text;

                // Precision counts characters here. For example, "12:34:56" with precision 5 gives
                // "12:34".
                if ((precision != -1) && (text.length() > precision)) {
                    retval = retval.substring(0, precision);    
                }

                return retval;
            } catch (Exception e) {
                if (e instanceof SQLException) {
                    throw (SQLException)e;
                } else {
                    throw conn.createException(6024);
                }
            }
        }
    }
    @Override
    public Time getTime(int precision, ExceptionFactory conn)
    throws SQLException {
        if (isNull)
            return null;
        else {
            try {
                // Surrounding spaces are trimmed first. A rejected format becomes the factory's
                // 6024 exception.
                return Time.valueOf(text.trim());
            } catch (Exception e) {
                if (e instanceof SQLException) {
                    throw (SQLException)e;
                } else {
                    throw conn.createException(6024);
                }
            }
        }
    }

    @Override
    public Time getTime(int precision, Calendar cal,
        ExceptionFactory conn) throws SQLException {
        if (isNull)
            return null;
        else {
            try {
                // Parsed without trimming, then adjusted by applyCalendar using the given
                // Calendar.
                Time val = Time.valueOf(text);
                return applyCalendar(val, cal, false);
            } catch (Exception e) {
                if (e instanceof SQLException) {
                    throw (SQLException)e;
                } else {
                    throw conn.createException(6024);
                }
            }
        }
    }

    @Override
    public DriverTimestamp getTimestamp(int precision, ExceptionFactory conn)
    throws SQLException {
        if (isNull)
            return null;
        else {
            try {
                // A local-zone Calendar gets the parsed time. Year, month and day are then
                // overwritten with the fixed values below, so only the time of day from the text
                // remains. Milliseconds are already 0 because Time.valueOf takes no fraction, and
                // precision is not used.
                Calendar dateCal = Calendar.getInstance();
                dateCal.setTime(Time.valueOf(text));
        
                dateCal.set(Calendar.YEAR,
                    1970);
                dateCal.set(Calendar.MONTH, 0);
                dateCal.set(Calendar.DAY_OF_MONTH, 1);
        
                return new DriverTimestamp(dateCal, 0);
            } catch (Exception e) {
                if (e instanceof SQLException) {
                    throw (SQLException)e;
                } else {
                    throw conn.createException(6024);
                }
            }
        }
    }

    @Override
    public DriverTimestamp getTimestamp(int precision, Calendar cal,
        ExceptionFactory conn) throws SQLException {
        if (isNull)
            return null;
        else {
            try {
                // The Calendar-adjusted Time goes into a new code-12 column from the owner's
                // dataFactory. That column's getTimestamp builds the result with the same
                // precision.
                Time time = applyCalendar(Time.valueOf(text.trim()), cal, false);

                return owner.dataFactory.create(12,
                    ColumnInfo.DEFAULT, time).getTimestamp(precision,
                    conn);
            } catch (Exception e) {
                if (e instanceof SQLException) {
                    throw (SQLException)e;
                } else {
                    throw conn.createException(6024);
                }
            }
        }
    }

    @Override
    public InputStream getBinaryStream(int precision, EloquaConnection f,
        ExceptionFactory conn) throws SQLException {        
        if (isNull) {
            return null;
        } else {
            try {
                byte[] b;

                // The stream holds the UTF-16BE bytes, and their count is the LimitedInputStream
                // content length. A precision other than -1 caps it in bytes, so an 8-character
                // text gives 16 bytes before any cap.
                b = text.getBytes(
                    "UTF-16BE");

                InputStream is = new ByteArrayInputStream(b);
                int length = b.length;

                if ((is != null) && wrapStreams){
                    if (!(is instanceof LimitedInputStream)) {
                        is = 
                            new LimitedInputStream(is, length,
                                f, conn);
                    }

                    if (precision != -1) {
                        ((LimitedInputStream)is).maxLength = precision;
                    } 
                }

                return is;
            } catch (Exception e) {
                if (e instanceof SQLException) {
                    throw (SQLException)e;
                } else {
                    throw conn.createException(6024);
                }
            }
        }
    }

    @Override
    public InputStream getBinaryStream(int precision, EloquaConnection f,
        ExceptionFactory conn, boolean markLobAsRead) 
    throws SQLException {
        // markLobAsRead is not used, so this behaves like the three-argument overload.
        if (isNull)
            return null;
        else {
            try {
                int initialContentLength = -1;

                byte[] b;

                b = text.getBytes(
                    "UTF-16BE");

                InputStream is = new ByteArrayInputStream(b);
                int length = b.length;

                if ((is != null) && wrapStreams){
                    if (!(is instanceof LimitedInputStream)) {
                        is = 
                            new LimitedInputStream(is, length,
                                f, conn);
                    }

                    if (precision != -1) {
                        ((LimitedInputStream)is).maxLength = precision;
                    } 
                }

                return is;
            } catch (Exception e) {
                if (e instanceof SQLException) {
                    throw (SQLException)e;
                } else {
                    throw conn.createException(6024);
                }
            }
        }
    }

      @Override
      public void writeTo(ColumnDataWriter out) throws SQLException {
        if (isNull) {
            // NULL is written as the int -1 in place of a string.
            out.writeInt(-1);
        } else {
            out.writeString(text);
        }
    }

    @Override
    public void readFrom(ColumnDataReader in) throws SQLException {
        // A null string from the reader makes the column SQL NULL. The raw row state is then
        // cleared so the value read here stands.
        String str = in.readString();

        if (str == null) {
            isNull = true;
            text = null;
        } else {
            text = str;
            isNull = false;
        }

        rawSet = false;
        rawValues = null;
    }
    @Override
    public String getText() throws SQLException {
        // Returns the stored text without checking isNull.
        return text;
    }
}
