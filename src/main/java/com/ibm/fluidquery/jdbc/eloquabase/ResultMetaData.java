package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquaphoenix.api.ImplConnection;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/** The columns of a result: names and types, each read only and nullable. */
public class ResultMetaData implements ResultSetMetaData {

    private final ColumnInfo[] columns;
    private final ImplConnection engine;

    public ResultMetaData(ColumnInfo[] columns, ImplConnection engine) {
        this.columns = columns;
        this.engine = engine;
    }

    private ColumnInfo column(int index) throws SQLException {
        if (index < 1 || index > columns.length)
            throw new SQLException("The column index " + index + " is out of range.", "07009");
        return columns[index - 1];
    }

    private boolean isNumber(int index) throws SQLException {
        int t = column(index).sqlType;
        return t == Types.INTEGER || t == Types.BIGINT || t == Types.DECIMAL || t == Types.DOUBLE;
    }

    @Override public int getColumnCount() { return columns.length; }
    @Override public String getColumnName(int i) throws SQLException { return column(i).name; }
    @Override public String getColumnLabel(int i) throws SQLException { return column(i).name; }
    @Override public int getColumnType(int i) throws SQLException { return column(i).sqlType; }
    @Override public String getColumnTypeName(int i) throws SQLException { return JDBCType.valueOf(column(i).sqlType).getName(); }
    @Override public String getColumnClassName(int i) throws SQLException {
        switch (column(i).sqlType) {
        case Types.TIMESTAMP: return "java.sql.Timestamp";
        case Types.INTEGER: case Types.BIGINT: return "java.lang.Integer";
        case Types.DECIMAL: case Types.DOUBLE: return "java.lang.Double";
        case Types.BOOLEAN: return "java.lang.Boolean";
        default: return "java.lang.String";
        }
    }
    @Override public boolean isSigned(int i) throws SQLException { return isNumber(i); }
    @Override public boolean isCaseSensitive(int i) throws SQLException { return !isNumber(i); }
    /** The metadata provider's display size, or precision, of a column read from a table column; else null. */
    private Integer providerSize(int i, boolean precision) throws SQLException {
        ColumnInfo c = column(i);
        return c.table == null ? null : engine.getColumnSize(c.table, c.column, precision);
    }
    @Override public int getColumnDisplaySize(int i) throws SQLException {
        Integer size = providerSize(i, false);
        return size != null ? size : isNumber(i) ? 20 : 255;
    }
    @Override public int getPrecision(int i) throws SQLException {
        Integer size = providerSize(i, true);
        return size != null ? size : 0;
    }
    @Override public int getScale(int i) throws SQLException { return 0; }
    @Override public boolean isAutoIncrement(int i) { return false; }
    @Override public boolean isSearchable(int i) { return true; }
    @Override public boolean isCurrency(int i) { return false; }
    @Override public int isNullable(int i) { return columnNullable; }
    @Override public boolean isReadOnly(int i) { return true; }
    @Override public boolean isWritable(int i) { return false; }
    @Override public boolean isDefinitelyWritable(int i) { return false; }
    @Override public String getSchemaName(int i) { return ""; }
    @Override public String getTableName(int i) { return ""; }
    @Override public String getCatalogName(int i) { return ""; }
    @Override public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw ResultHandle.unsupported(); }
    @Override public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
