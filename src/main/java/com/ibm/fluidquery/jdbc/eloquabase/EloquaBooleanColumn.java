package com.ibm.fluidquery.jdbc.eloquabase;

import java.sql.SQLException;

/** A boolean value kept as the byte 1 or 0; read as a Boolean, a number or text. */
public class EloquaBooleanColumn extends EloquaColumn {

    protected byte value;

    protected EloquaBooleanColumn() {
    }

    public EloquaBooleanColumn(ColumnMetadata meta, int sqlType) {
        initialize(meta);
        this.sqlType = sqlType;
    }

    /** Takes a Boolean, or a Number where any value but zero is true. */
    public void setTypedValue(int type, Object v) throws SQLException {
        if (v == null) {
            clearValue();
        } else {
            boolean b = v instanceof Boolean ? (Boolean) v : ((Number) v).doubleValue() != 0;
            value = (byte) (b ? 1 : 0);
            isNull = false;
            cacheValid = false;
            cache = null;
        }
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull ? null : Boolean.valueOf(value != 0);
    }
}
