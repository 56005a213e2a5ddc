package com.ibm.fluidquery.jdbc.eloquabase;

import java.sql.SQLException;

/** Makes a column of a type code holding a value, so that column's conversions apply to it. */
public interface DataFactory {

    EloquaColumn create(int sqlType, ColumnInfo info, Object value) throws SQLException;
}
