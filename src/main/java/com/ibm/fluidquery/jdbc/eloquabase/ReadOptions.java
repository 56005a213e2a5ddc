package com.ibm.fluidquery.jdbc.eloquabase;

import java.sql.SQLException;

/**
 * The cursor a ResultHandle reads: next moves to the next row, getColumn gives a column of the
 * current row (1-based), columnInfo describes the columns.
 */
public abstract class ReadOptions {

    public ColumnInfo[] columnInfo;

    private boolean closed;

    public abstract boolean next(int position) throws SQLException;

    public abstract EloquaColumn getColumn(int columnIndex, int mode) throws SQLException;

    public abstract int getType();

    public boolean isClosed() {
        return closed;
    }

    public void close() throws SQLException {
        closed = true;
    }
}
