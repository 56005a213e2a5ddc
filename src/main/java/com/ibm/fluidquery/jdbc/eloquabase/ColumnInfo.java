package com.ibm.fluidquery.jdbc.eloquabase;

/** Describes a column that a DataFactory makes; DEFAULT asks for no particular one. */
public class ColumnInfo {

    public static final ColumnInfo DEFAULT = new ColumnInfo();
}
