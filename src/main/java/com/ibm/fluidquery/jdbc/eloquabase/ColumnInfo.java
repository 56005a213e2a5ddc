package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;

/**
 * Describes a column: its name and java.sql.Types code. DEFAULT asks a DataFactory for no
 * particular one.
 */
public class ColumnInfo {

    public static final ColumnInfo DEFAULT = new ColumnInfo(null, java.sql.Types.OTHER);

    public final String name;
    public final int sqlType;
    /** The table and the index of its column that the values are read from; null for none. */
    public TableMetadata table;
    public int column;

    public ColumnInfo(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }
}
