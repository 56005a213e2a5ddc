package com.ibm.fluidquery.eloquaphoenix.sql.navigator;

import java.util.List;

import com.ibm.fluidquery.eloquaphoenix.sql.result.ResultContext;

/** Hands out the rows of a result one by one; hasNext moves to the next row. */
public class RowNavigator {

    final List<Object[]> rows;
    int position = -1;
    private int end;

    public RowNavigator(List<Object[]> rows) {
        this.rows = rows;
        end = rows.size();
    }

    /** Reads within the context: no more rows than its cap. */
    public void begin(ResultContext context) {
        end = context.maxRows > 0 ? (int) Math.min(rows.size(), context.maxRows) : rows.size();
    }

    public boolean hasNext() {
        if (position + 1 >= end)
            return false;
        ++position;
        return true;
    }

    public Object[] getRow() {
        return rows.get(position);
    }

    /** The number of rows. */
    public long getSize() {
        return rows.size();
    }

    /** The index of the current row, -1 before the first. */
    public long getPosition() {
        return position;
    }

    public void reset() {
        position = -1;
    }
}
