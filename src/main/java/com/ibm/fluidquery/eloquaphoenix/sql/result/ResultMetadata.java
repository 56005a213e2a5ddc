package com.ibm.fluidquery.eloquaphoenix.sql.result;

import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ZephyrDataType;

/** The types of the columns of a reply's rows. */
public class ResultMetadata {

    public final ZephyrDataType[] columnTypes;

    public ResultMetadata(ZephyrDataType[] columnTypes) {
        this.columnTypes = columnTypes;
    }

    public int getColumnCount() {
        return columnTypes.length;
    }
}
