/*
 * Holds one character-LOB column value for the driver, as either a LobData or a Clob. The value
 * arrives through loadRaw, setLobValue, setObject, copyFrom or readFrom, and isNull is kept in
 * step with it. Every setter also clears rawSet and rawValues. getClob turns a LobData into a
 * DriverClob on first use and stores it back, and the stream and string getters all read through
 * that Clob. ASCII streams are always wrapped in a LimitedInputStream, while character readers get
 * a LimitedReader only while wrapStreams is true.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

public class ClobBaseData extends EloquaColumn {
    private static String footprint = "$Revision: #1 $";

    /**
     * Holds either a LobData or a Clob, and setObject accepts any object. getClob replaces a
     * LobData with the DriverClob it builds, so the runtime type can change after the first read.
     */
    protected Object value;

    /**
     * Read only by the two getCharacterStream overloads. When it is false, their Reader is
     * returned bare, with no LimitedReader and no length cap.
     */
    private boolean wrapStreams = true; 

    public ClobBaseData() {
        super();

        // copyFrom, setLobValue and setObject all force this same code back, so only setNull can
        // leave a different sqlType here.
        sqlType = 20;
    }

    @Override
    public void setWrapStreams(boolean wrap) {
        wrapStreams = wrap;
    }

    @Override
    public void copyFrom(EloquaColumn source) throws SQLException {
        super.copyFrom(source);

        // The value is copied only when isNull is false after the base copy.
        if (!isNull) {
            if (source instanceof ClobBaseData) {
                // With the same class, the stored object is shared rather than converted, so a
                // LobData source stays a LobData here.
                this.value = ((ClobBaseData)source).value;
            } else {
                // For any other column class, the source is asked for its Clob, using this
                // column's owner and the owner's exception factory.
                this.value = source.getClob(owner, owner.exceptions);
            }
        }

        // Reset after the base copy, so this column keeps its own code whatever the source had.
        this.sqlType = 20;
    }

    @Override
    protected void loadRaw() throws SQLException {
        // Only the first raw slot is used, and the object is kept as it is. A null slot makes the
        // column SQL NULL.
        Object o = rawValues[0];

        if (o == null) {
            isNull = true;
            value = null;
        } else {
            isNull = false;

            value = o;
        }
    }

    @Override
    public void setNull(int sqlType) throws SQLException {
        // An unsupported type is rejected before any field changes.
        if (!supportsType(sqlType)) {
            throw new SQLException(
                "It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
        }
       
        // Unlike the other setters, this one keeps the caller's sqlType.
        isNull = true;
        this.sqlType = sqlType;
        value = null;

        // Each setter clears rawSet and rawValues, so the old raw row no longer stands for the
        // value.
        rawSet = false;
        rawValues = null;
    }

      @Override
      public void clearValue() {
        isNull = true;
        value = null;

        rawSet = false;
        rawValues = null;
      }

    @Override
    public void setLobValue(LobData value) throws SQLException {
        sqlType = 20;

        rawSet = false;
        rawValues = null;

        // A null LobData makes the column SQL NULL.
        if (value == null) {
            isNull = true;
            this.value = null;
        } else {
            isNull = false;
            this.value = value;
        }
    }

    @Override
    public void setObject(int sqlType, Object value) throws SQLException {
        // The sqlType argument is not used. On null, only isNull is set; getObject still returns
        // null because it checks the flag before value.
        if (value == null) {
            isNull = true;
        } else {
            this.value = value;
            isNull = false;
        }

        this.sqlType = 20;

        rawSet = false;
        rawValues = null;
    }

    @Override
    public Object getObject() throws SQLException {
        if (isNull) {
            return null;
        }

        return value;
    }

    @Override
    public InputStream getAsciiStream(int precision, EloquaConnection f, ExceptionFactory conn)
    throws SQLException {
        if (isNull) {
            return null;
        } else {
            try {
                // This is the content length handed to LimitedInputStream. It is -1 because the
                // Clob's length is not looked up here.
                int initialContentLength = -1;

                // A LobData value is turned into a DriverClob by getClob and kept. An existing
                // Clob is used directly.
                InputStream s = getClob(f, conn).getAsciiStream();

                if (s != null) {
                    // A stream that is already a LimitedInputStream is not wrapped again; it only
                    // receives the new limit below.
                    if (!(s instanceof LimitedInputStream)) {
                        s = 
                            new LimitedInputStream(s, 
                                initialContentLength,
                                f, conn);
                    }

                    // A precision of -1 means no cap. Any other value becomes maxLength, so
                    // precision 100 gives maxLength 100.
                    if (precision != -1) {
                        ((LimitedInputStream)s).maxLength = precision;
                    } 
                }
                
                return s;
            } catch (Exception e) {
                // SQLExceptions pass through unchanged. Any other failure becomes the factory's
                // exception for code 6024.
                if (e instanceof SQLException) {
                    throw (SQLException)e;
                } else {
                    throw conn.createException(6024);
                }
            }
        }
   
    }

    @Override
    public InputStream getAsciiStream(int precision, EloquaConnection f,
	        ExceptionFactory conn, boolean markLobAsRead)
    throws SQLException {
        if (isNull)
            return null;
        else {
            try {
                InputStream s = null;

                int initialContentLength = -1;

                // Same flow as the three-argument overload, except that markLobAsRead is passed on
                // only when the Clob is a DriverClob.
                Clob c = getClob(f, conn);
               
                // the value may be a plain Clob rather than a DriverClob
                if (c instanceof DriverClob) {               	
                	s = ((DriverClob)c).getAsciiStream(markLobAsRead);
                } else {
                	s = c.getAsciiStream();
                }
                
                if (s != null) {
                    if (!(s instanceof LimitedInputStream)) {
                        s = 
                            new LimitedInputStream(s, 
                                initialContentLength,
                                f, conn);
                    }

                    if (precision != -1) {
                        ((LimitedInputStream)s).maxLength = precision;
                    } 
                }
                return s;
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
    public Reader getCharacterStream(int precision, EloquaConnection f, ExceptionFactory conn)
    throws SQLException {
        if (isNull) {
            return null;
        } else {
            try {
                Reader r = null;

                int initialContentLength = -1;

                r = getClob(f, conn).getCharacterStream();

                // Example: precision 100 gives a maxLength of 50 characters. With wrapStreams
                // false, LobConverters.toNClob gets the Reader with no cap at all.
                if ((r != null) && wrapStreams) {
                    if (!(r instanceof LimitedReader)) {
                        r =  new LimitedReader(r, 
                            initialContentLength,
                            f, conn);
                    }

                    // precision is given in bytes, two bytes per character
                    if (precision != -1) {
                        ((LimitedReader)r).maxLength = 
                            precision / 2;
                    } 
                }
                
                return r;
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
    public Reader getCharacterStream(int precision, EloquaConnection f,
	        ExceptionFactory conn, boolean markLobAsRead)
    throws SQLException {
        if (isNull) {
            return null;
        } else {
            try {
                Reader r = null;

                int initialContentLength = -1;

                Clob c = getClob(f, conn);
                
                // the value may be a plain Clob rather than a DriverClob
                if (c instanceof DriverClob) {
					if (null == ((DriverClob) c).owner) {
						((DriverClob) c).owner = f;
					}
					/* the clob may not know its owner yet; later operations on it need one */
                	r = ((DriverClob)c).getCharacterStream(markLobAsRead);
                } else {
                	r = c.getCharacterStream();
                }                

                if ((r != null) && wrapStreams) {
                    if (!(r instanceof LimitedReader)) {
                        r =  new LimitedReader(r, 
                            initialContentLength,
                            f, conn);
                    }

                    // precision is given in bytes, two bytes per character
                    if (precision != -1) {
                        ((LimitedReader)r).maxLength = 
                            precision / 2;
                    } 
                }

                return r;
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
                String retval = null;
                // Uses this column's owner connection, since only an exception factory is passed
                // in.
                Clob c = this.getClob(owner, conn);

                // The length is cast to int and then capped by precision before reading, and
                // getSubString counts from 1. Example: a length of 500 with precision 100 reads
                // characters 1 to 100. A precision of -1 reads the whole text.
                int len = (int)c.length();
                if (precision >= 0 && len > precision) {
                    len = precision;
                }

                retval = c.getSubString(1, len);

                // A second cut keeps the result within precision even if getSubString returned
                // more. Precision 0 gives an empty string.
                if (precision != -1 && retval.length() > precision) { 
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
    public Clob getRawClob() throws SQLException {
        // Returns the stored value cast to Clob, with no isNull check and no LobData conversion,
        // unlike getClob.
        return (Clob)value;

    }

    @Override
    public Clob getClob(EloquaConnection f, ExceptionFactory conn)
    throws SQLException {
        if (isNull) {
            return null;
        } else {
            try {
                Clob retval = null;
    
                // The new DriverClob is stored back into value, so later calls get the same Clob
                // object.
                if (value instanceof LobData) {
                    retval = new DriverClob((LobData)value, f, conn);

                    value = retval;
                } else {
                	retval = (Clob)value;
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
    protected SQLException wrapError(ExceptionFactory conn) throws SQLException {
        // Releases the held value before the base wraps the error. Any exception from the release
        // is dropped, so the wrapped error is still returned.
        try {
            if (value != null)
                ((LobData)value).release();
        } catch (Exception e) {
        }

        return super.wrapError(conn);
    } 

   @Override
   public boolean isLob() {
       return true;
   }

    @Override
    public void writeTo(ColumnDataWriter out) throws SQLException {
        // The null flag goes first and the LOB follows only when not null. readFrom reads the two
        // in the same order. A Clob that is not LobData (a DriverClob is) is written by its text.
        out.writeBoolean(isNull);

        if (!isNull) {
            // getSubString(1, length) copies the whole text into a new LobData, with the length
            // cast to int.
            out.writeLob(value instanceof LobData ? (LobData)value
                : new LobData(((Clob)value).getSubString(1, (int)((Clob)value).length())));
        }
    }

    @Override
    public void readFrom(ColumnDataReader in)
    throws SQLException {
        // The flag is read before the LOB, matching the order in writeTo. Afterwards the raw row
        // state is dropped, so the value just read is what later getters see.
        isNull = in.readBoolean();

        if (isNull) {
            value = null;
        } else {
            value = in.readLob();
        }

        rawSet = false;
        rawValues = null;
    }
}
