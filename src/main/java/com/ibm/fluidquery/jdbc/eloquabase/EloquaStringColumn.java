package com.ibm.fluidquery.jdbc.eloquabase;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * A text value; read as text, a character stream or character LOB (ClobBaseData), a number when
 * the text is one, and a date or time when it is one (StringDateData for yyyy-mm-dd,
 * StringTimeData for text with a ':').
 */
public class EloquaStringColumn extends EloquaColumn {

    protected String value;

    public EloquaStringColumn(ColumnMetadata meta, int sqlType) {
        initialize(meta);
        this.sqlType = sqlType;
    }

    public void setTypedValue(int type, Object v) throws SQLException {
        if (v == null) {
            isNull = true;
        } else {
            value = v.toString();
            isNull = false;
        }
        cacheValid = false;
        cache = null;
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull ? null : value;
    }

    @Override
    public Reader getCharacterStream(int precision, EloquaConnection c, ExceptionFactory f)
    throws SQLException {
        return isNull ? null : new StringReader(value);
    }

    @Override
    public Clob getClob(EloquaConnection c, ExceptionFactory f) throws SQLException {
        if (isNull)
            return null;
        ClobBaseData clob = new ClobBaseData();
        clob.setLobValue(new ReaderLobData(f, new StringReader(value)));
        return clob.getClob(c, f);
    }

    /** The text as a date or time value of this column's owner. */
    private EloquaColumn dateTime() throws SQLException {
        EloquaColumn c = value.indexOf(':') < 0 ? new StringDateData() : new StringTimeData();
        c.owner = owner;
        c.setString(value, c.sqlType);
        return c;
    }

    @Override
    public Date getDate(int precision, ExceptionFactory f) throws SQLException {
        return isNull ? null : dateTime().getDate(precision, f);
    }

    @Override
    public Date getDate(int precision, Calendar cal, ExceptionFactory f) throws SQLException {
        return isNull ? null : dateTime().getDate(precision, cal, f);
    }

    @Override
    public Time getTime(int precision, ExceptionFactory f) throws SQLException {
        return isNull ? null : dateTime().getTime(precision, f);
    }

    @Override
    public Time getTime(int precision, Calendar cal, ExceptionFactory f) throws SQLException {
        return isNull ? null : dateTime().getTime(precision, cal, f);
    }

    @Override
    public DriverTimestamp getTimestamp(int precision, ExceptionFactory f) throws SQLException {
        return isNull ? null : dateTime().getTimestamp(precision, f);
    }

    @Override
    public DriverTimestamp getTimestamp(int precision, Calendar cal, ExceptionFactory f) throws SQLException {
        return isNull ? null : dateTime().getTimestamp(precision, cal, f);
    }
}
