/*
 * Holds a date column value as text and parses it on demand with java.sql.Date.valueOf, so the
 * text must be in the yyyy-[m]m-[d]d form that method accepts. The value is set by loadRaw,
 * setString, setObject, copyFrom or readFrom. The byte and binary-stream getters return the text
 * encoded as UTF-16BE. Timestamps are built either at local midnight of that day or through a
 * code-11 column made by the owner's dataFactory. writeTo writes the int -1 for NULL, and readFrom
 * treats a null string as NULL.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquautil.ConversionContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

public class StringDateData extends EloquaColumn {
    private static String footprint = "$Revision: #1 $";

    /**
     * getDate without a Calendar and getTimestamp with a Calendar trim the text first. getObject
     * and the other parsing getters pass it to Date.valueOf as it is.
     */
    private String text;

    /**
     * Read by both getBinaryStream overloads to decide whether the stream is wrapped and capped.
     */
    private boolean wrapStreams = true;

    public StringDateData() {
        super();

        // copyFrom forces this code back. setNull, setString and setObject store the caller's code
        // instead.
        sqlType = 201;
    }

    @Override
    public void copyFrom(EloquaColumn source) throws SQLException {
        super.copyFrom(source);
        
        // Only another StringDateData can supply a non-null value. Any other source class raises
        // an HY000 SQLException, after the base copy has already run.
        if (!isNull)
            if (source instanceof StringDateData)
                text = ((StringDateData)source).text;
            else
                throw new SQLException(
                    "It is a development-time error to call 'populate' with this BaseData object.", "HY000");

        sqlType = 201;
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
        // The caller's sqlType is stored, and the text is kept unparsed, so a bad format shows
        // only when a getter parses it.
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
            // Only String objects are accepted. The text is not checked until it is parsed.
            text = (String)o;
        }
    }

    @Override
    public Object getObject() throws SQLException {
        // Parses on each call. There is no catch here, so an unparseable text surfaces as
        // Date.valueOf's IllegalArgumentException.
        if (isNull)
            return null;
        else
            return Date.valueOf(text);
    }

    @Override
    public byte[] getBytes(int precision, ConversionContext t, ExceptionFactory conn)
    throws SQLException {
        if (isNull)
            return null;
        else {
            try {
                // Precision is not applied. Every UTF-16 code unit becomes two bytes, so a
                // 10-character text gives 20 bytes.
                return text.getBytes("UTF-16BE");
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
                // Returns the stored text as is; precision is not used.
                return text;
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
    public Date getDate(int precision, ExceptionFactory conn)
    throws SQLException {
        if (isNull)
            return null;
        else {
            try {
                // A format Date.valueOf rejects becomes the factory's 6024 exception.
                return Date.valueOf(text.trim());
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
    public Date getDate(int precision, Calendar cal,
        ExceptionFactory conn) throws SQLException {
        if (isNull)
            return null;
        else {
            try {
                // Parsed without trimming, then adjusted by applyCalendar using the given
                // Calendar.
                Date val = Date.valueOf(text);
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
                // A local-zone Calendar is set to the parsed day, and hour, minute, second and
                // millisecond are zeroed, giving local midnight. Precision is not used, and the
                // nanos argument is 0.
                Calendar dateCal = Calendar.getInstance();
                dateCal.setTime(Date.valueOf(text));

                dateCal.set(Calendar.HOUR_OF_DAY, 0);
                dateCal.set(Calendar.MINUTE, 0);
                dateCal.set(Calendar.SECOND, 0);
                dateCal.set(Calendar.MILLISECOND, 0);      
        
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
                // The Calendar-adjusted Date goes into a new code-11 column from the owner's
                // dataFactory. That column's getTimestamp produces the result with the same
                // precision.
                Date date = applyCalendar(Date.valueOf(text.trim()), cal, false);

                return owner.dataFactory.create(11,
                    ColumnInfo.DEFAULT, date).getTimestamp(precision,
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
                // The byte count becomes the LimitedInputStream content length; for a 10-character
                // text it is 20. A precision other than -1 sets maxLength, counted in bytes.
                byte[] b = text.getBytes(
                    "UTF-16BE");

                InputStream is = new ByteArrayInputStream(b);
                int length = b.length;

                // The stream is never null here, so only wrapStreams decides whether it is
                // wrapped.
                if ((is != null) && wrapStreams) {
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
        // markLobAsRead is not used, so this matches the three-argument overload.
        if (isNull)
            return null;
        else {
            try {
                byte[] b = text.getBytes(
                    "UTF-16BE");

                InputStream is = new ByteArrayInputStream(b);
                int length = b.length;

                if ((is != null) && wrapStreams) {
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
        // cleared.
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
