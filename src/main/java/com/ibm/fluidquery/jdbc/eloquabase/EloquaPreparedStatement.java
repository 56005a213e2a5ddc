/*
 * Holds one parsed SqlStatement and an array of parameter values for it, and hands that statement
 * with a copy of the values to the run, update and execute methods of EloquaStatement. Setters
 * write into the array through set, which checks that the statement is open and the index in
 * range; values checks that no slot is left unset and copies the array. addBatch keeps such
 * copies, and executeBatch sends them to the engine together and then empties the list. The
 * stream, LOB, array and other rare setters refuse with ResultHandle.unsupported.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquaphoenix.api.io.SqlStatement;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * A statement parsed once, run with the values set for its ? parameters (counted from 1 in the
 * order of the text). Every parameter needs a value before it runs; an INSERT, UPDATE or DELETE
 * also runs as a batch of the parameter values added.
 */
public class EloquaPreparedStatement extends EloquaStatement implements PreparedStatement {

    /**
     * A marker distinct from null, so a parameter never set is told apart from one set to SQL NULL
     * through setNull.
     */
    private static final Object UNSET = new Object();

    private final SqlStatement statement;
    private final Object[] parameters;
    /**
     * Each entry is a copy made by values, so later setter calls leave batched rows unchanged.
     */
    private final List<Object[]> batch = new ArrayList<>();

    public EloquaPreparedStatement(com.ibm.fluidquery.eloquaphoenix.jdbc.EloquaConnection connection, DriverConnection handle, String sql)
            throws SQLException {
        super(connection, handle);
        statement = connection.prepare(sql);
        // One slot per ?; a statement with no ? gets an empty array, and each execution then
        // passes an empty value list.
        parameters = new Object[statement.parameterCount];
        // Starts every slot at UNSET, so executing before setting a value fails with state 07002.
        clearParameters();
    }

    private void set(int index, Object value) throws SQLException {
        checkOpen();
        // Index 1 maps to slot 0; with three parameters, index 0 or 4 is refused with state 07009.
        if (index < 1 || index > parameters.length)
            throw new SQLException("The parameter index " + index + " is out of range.", "07009");
        parameters[index - 1] = value;
    }

    private Object[] values() throws SQLException {
        for (int i = 0; i < parameters.length; ++i)
            if (parameters[i] == UNSET)
                throw new SQLException("No value was given for parameter " + (i + 1) + ".", "07002");
        // The copy keeps the values of this run apart from the array that the setters go on
        // changing.
        return parameters.clone();
    }

    @Override public ResultSet executeQuery() throws SQLException {
        return run(statement, values());
    }

    @Override public boolean execute() throws SQLException {
        return execute(statement, values());
    }

    @Override public int executeUpdate() throws SQLException { return update(statement, values()); }

    @Override public void addBatch() throws SQLException {
        checkOpen();
        // A SELECT gives rows rather than a count, so it is refused when added, not when the batch
        // runs.
        if (statement.kind == SqlStatement.SELECT)
            throw new SQLException("A SELECT cannot run in a batch.", "HY000");
        // values throws if a parameter is unset, so an incomplete row never enters the batch.
        batch.add(values());
    }

    @Override public void clearBatch() { batch.clear(); }

    /** The count of rows each set of values changed; a refused row fails it with a BatchUpdateException. */
    @Override public int[] executeBatch() throws SQLException {
        checkOpen();
        try {
            // All rows go to the engine in one call, each a set of values for the same parsed
            // statement.
            return connection.executeUpdate(statement, batch, true);
        } finally {
            // The batch is emptied whether the call succeeds or throws, so a failed batch is not
            // sent again by the next executeBatch.
            batch.clear();
        }
    }
    /**
     * Batched rows are kept; only the current values return to UNSET.
     */
    @Override public void clearParameters() { Arrays.fill(parameters, UNSET); }
    @Override public ResultSetMetaData getMetaData() { return null; }
    /**
     * The type code is ignored; null marks an explicit SQL NULL, unlike UNSET.
     */
    @Override public void setNull(int i, int sqlType) throws SQLException { set(i, null); }
    @Override public void setNull(int i, int sqlType, String typeName) throws SQLException { set(i, null); }
    @Override public void setBoolean(int i, boolean x) throws SQLException { set(i, x); }
    /**
     * Byte and short values are widened and stored as Integer, so the engine sees the same type as
     * from setInt.
     */
    @Override public void setByte(int i, byte x) throws SQLException { set(i, (int) x); }
    @Override public void setShort(int i, short x) throws SQLException { set(i, (int) x); }
    @Override public void setInt(int i, int x) throws SQLException { set(i, x); }
    @Override public void setLong(int i, long x) throws SQLException { set(i, x); }
    /**
     * Widened to Double; 0.1f becomes 0.10000000149011612, the float's exact value, not 0.1.
     */
    @Override public void setFloat(int i, float x) throws SQLException { set(i, (double) x); }
    @Override public void setDouble(int i, double x) throws SQLException { set(i, x); }
    @Override public void setBigDecimal(int i, BigDecimal x) throws SQLException { set(i, x); }
    @Override public void setString(int i, String x) throws SQLException { set(i, x); }
    @Override public void setNString(int i, String x) throws SQLException { set(i, x); }
    @Override public void setDate(int i, Date x) throws SQLException { set(i, x); }
    /**
     * The calendar is ignored here and in the Time and Timestamp forms below: the value is stored
     * as given, with no zone shift.
     */
    @Override public void setDate(int i, Date x, Calendar cal) throws SQLException { set(i, x); }
    @Override public void setTime(int i, Time x) throws SQLException { set(i, x); }
    @Override public void setTime(int i, Time x, Calendar cal) throws SQLException { set(i, x); }
    @Override public void setTimestamp(int i, Timestamp x) throws SQLException { set(i, x); }
    @Override public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException { set(i, x); }
    @Override public void setObject(int i, Object x) throws SQLException { set(i, x); }
    /**
     * The target type and scale are ignored; the object is stored as it is.
     */
    @Override public void setObject(int i, Object x, int sqlType) throws SQLException { set(i, x); }
    @Override public void setObject(int i, Object x, int sqlType, int scale) throws SQLException { set(i, x); }

    // Streams, LOBs and the rarer value kinds, batches and parameter metadata:
    @Override public void setBytes(int i, byte[] x) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setAsciiStream(int i, InputStream x, int length) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setUnicodeStream(int i, InputStream x, int length) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setBinaryStream(int i, InputStream x, int length) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setCharacterStream(int i, Reader x, int length) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setRef(int i, Ref x) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setBlob(int i, Blob x) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setClob(int i, Clob x) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setArray(int i, Array x) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setURL(int i, java.net.URL x) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public ParameterMetaData getParameterMetaData() throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setRowId(int i, RowId x) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setNCharacterStream(int i, Reader x, long length) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setNClob(int i, NClob x) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setClob(int i, Reader x, long length) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setBlob(int i, InputStream x, long length) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setNClob(int i, Reader x, long length) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setSQLXML(int i, SQLXML x) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setAsciiStream(int i, InputStream x, long length) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setBinaryStream(int i, InputStream x, long length) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setCharacterStream(int i, Reader x, long length) throws SQLException { throw ResultHandle.unsupported(); }
    /**
     * The forms without a length are refused too, as are the NCharacterStream, Clob, Blob and
     * NClob forms that follow.
     */
    @Override public void setAsciiStream(int i, InputStream x) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setBinaryStream(int i, InputStream x) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setCharacterStream(int i, Reader x) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setNCharacterStream(int i, Reader x) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setClob(int i, Reader x) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setBlob(int i, InputStream x) throws SQLException { throw ResultHandle.unsupported(); }
    @Override public void setNClob(int i, Reader x) throws SQLException { throw ResultHandle.unsupported(); }
}
