package com.ibm.fluidquery.jdbc.eloquabase;

import java.sql.SQLException;

/** An integer value; read as an Integer, another number, a boolean or text. */
public class EloquaIntegerColumn extends EloquaColumn {

    protected int value;

    protected EloquaIntegerColumn() {
    }

    public EloquaIntegerColumn(ColumnMetadata meta, int sqlType) {
        initialize(meta);
        this.sqlType = sqlType;
    }

    /** Takes a Number, narrowed by intValue. */
    public void setTypedValue(int type, Object v) throws SQLException {
        if (v == null) {
            isNull = true;
        } else {
            value = ((Number) v).intValue();
            isNull = false;
        }
        cacheValid = false;
        cache = null;
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull ? null : Integer.valueOf(value);
    }
}
