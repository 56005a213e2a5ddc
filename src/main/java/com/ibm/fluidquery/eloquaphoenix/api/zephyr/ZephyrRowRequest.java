package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.DataRequest;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;

/**
 * One row to write to a REST table: the table, the columns given, the key column and the values.
 */
public class ZephyrRowRequest implements DataRequest {
    public final ZephyrTable table;
    public final ColumnMetadata[] columns;
    public final int index;
    public Object[] values;

    public ZephyrRowRequest(ZephyrTable table, ColumnMetadata[] columns, int index, Object[] values) {
        this.table = table;
        this.columns = columns;
        this.index = index;
        this.values = values;
    }
}
