package com.ibm.fluidquery.jdbc.eloquabase;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/** The rows a bulk load reads: those of a result set, its columns counted from 0. */
public class RowSource {

    private final ResultSet rows;

    public RowSource(ResultSet rows) {
        this.rows = rows;
    }

    public boolean next() throws SQLException {
        return rows.next();
    }

    public boolean isNull(int column) throws SQLException {
        return rows.getObject(column + 1) == null;
    }

    public boolean getBoolean(int column) throws SQLException {
        return rows.getBoolean(column + 1);
    }

    public byte[] getBytes(int column) throws SQLException {
        return rows.getBytes(column + 1);
    }

    public DriverTimestamp getTimestamp(int column) throws SQLException {
        Timestamp t = rows.getTimestamp(column + 1);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(t.getTime());
        return new DriverTimestamp(cal, t.getNanos());
    }

    public BigDecimal getBigDecimal(int column) throws SQLException {
        return rows.getBigDecimal(column + 1);
    }

    public double getDouble(int column) throws SQLException {
        return rows.getDouble(column + 1);
    }

    public int getInt(int column) throws SQLException {
        return rows.getInt(column + 1);
    }

    public long getLong(int column) throws SQLException {
        return rows.getLong(column + 1);
    }

    public String getString(int column) throws SQLException {
        return rows.getString(column + 1);
    }
}
