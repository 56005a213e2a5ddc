package com.ibm.fluidquery.jdbc.eloquabase;

import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

/** A text value; read as text, a character stream, or a number when the text is one. */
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
}
