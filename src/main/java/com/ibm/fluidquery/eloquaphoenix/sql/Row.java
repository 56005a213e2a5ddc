package com.ibm.fluidquery.eloquaphoenix.sql;

/**
 * Values in the evaluation frame: the current table row, or the statement's parameters.
 */
public class Row {

    public Object[] values;

    public Row(Object[] values) {
        this.values = values;
    }

    /** The value at the given position. */
    public Object resolve(Object key) {
        return values[(Integer) key];
    }
}
