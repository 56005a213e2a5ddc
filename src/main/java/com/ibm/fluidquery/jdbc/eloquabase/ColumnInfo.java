package com.ibm.fluidquery.jdbc.eloquabase;

/**
 * Describes a column: its name and java.sql.Types code. DEFAULT asks a DataFactory for no
 * particular one.
 */
public class ColumnInfo {

    public static final ColumnInfo DEFAULT = new ColumnInfo(null, java.sql.Types.OTHER);

    public final String name;
    public final int sqlType;

    public ColumnInfo(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }
}
