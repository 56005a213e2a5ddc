package com.ibm.fluidquery.jdbc.eloquabase;

/** A double: a number kept as a double. */
public class EloquaDoubleColumn extends EloquaNumericColumn {

    public EloquaDoubleColumn(ColumnMetadata meta, int sqlType) {
        super(meta, sqlType);
    }
}
