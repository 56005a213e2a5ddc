package com.ibm.fluidquery.eloquaphoenix.sql;

import java.util.List;

/**
 * The context a statement is evaluated in: its SQL text, the names of the columns of the rows it
 * reads, and the frame holding the current row (valueArgs[0]) and the parameter values
 * (valueArgs[1]).
 */
public class ConfigLoader {

    public static class Frame {
        public Row[] valueArgs;
    }

    public final Frame frame = new Frame();
    final String sqlText;
    final List<String> columns;

    public ConfigLoader(String sqlText, List<String> columns, Object[] parameters) {
        this.sqlText = sqlText;
        this.columns = columns;
        frame.valueArgs = new Row[] { new Row(null), new Row(parameters) };
    }

    public String getSqlText() {
        return sqlText;
    }

    /** Makes the given values the current row. */
    public void setRow(Object[] values) {
        frame.valueArgs[0].values = values;
    }
}
