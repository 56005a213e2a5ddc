package com.ibm.fluidquery.jdbc.eloquabase;

import java.sql.SQLException;

/** A number kept as a double; read as a Double, another number, a boolean or text. */
public class EloquaNumericColumn extends EloquaColumn {

    protected double value;

    public EloquaNumericColumn(ColumnMetadata meta, int sqlType) {
        initialize(meta);
        this.sqlType = sqlType;
    }

    @Override
    public void copyFrom(EloquaColumn source) throws SQLException {
        super.copyFrom(source);
        if (!isNull) {
            value = source.getDouble(metadata.getErrorHelper());
        }
    }

    /** Takes a Number. */
    public void setTypedValue(int type, Object v) throws SQLException {
        if (v == null) {
            isNull = true;
        } else {
            value = ((Number) v).doubleValue();
            isNull = false;
        }
        cacheValid = false;
        cache = null;
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull ? null : Double.valueOf(value);
    }
}
