package com.ibm.fluidquery.eloquaphoenix.api;

import java.util.ArrayList;

/**
 * A read handed to a session: the query and the most rows wanted; the session hands back the
 * rows (null when there are none), with the offset and count of those that belong to the query.
 */
public class ZephyrSelectRequest implements DataRequest {
    private final Object query;
    private final int limit;
    private ArrayList<?> rows;
    private int offset;
    private int count;

    public ZephyrSelectRequest(Object query, int limit) {
        this.query = query;
        this.limit = limit;
    }

    public Object getQuery() {
        return query;
    }

    public int getLimit() {
        return limit;
    }

    public void setRows(ArrayList<Object[]> rows) {
        this.rows = rows;
        this.offset = 0;
        this.count = rows == null ? 0 : rows.size();
    }

    public void setRows(ArrayList<String[]> rows, int offset, int count) {
        this.rows = rows;
        this.offset = offset;
        this.count = count;
    }
}
