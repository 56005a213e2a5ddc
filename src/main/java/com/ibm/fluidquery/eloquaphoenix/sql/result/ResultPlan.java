package com.ibm.fluidquery.eloquaphoenix.sql.result;

import java.util.List;

import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.eloquaphoenix.sql.navigator.RowNavigator;

/**
 * The result of a SELECT: its rows (one value per column: a String, Number, Boolean or
 * EpochTimeValue, null for NULL), the column labels and their java.sql.Types codes, and how it is
 * navigated (type 1 forward only, 3 scrollable; mode 1 keeps the position on the session).
 */
public class ResultPlan {

    public int navigationType = 1;
    public int navigationMode;
    public int fetchMode = ResultModes.FORWARD;
    public final List<Object[]> rows;
    public final String[] labels;
    public final int[] types;
    /** The table read and, for each column, the index of the table column it gives (-1 for none). */
    public TableMetadata table;
    public int[] columns;

    public ResultPlan(List<Object[]> rows, String[] labels, int[] types) {
        this.rows = rows;
        this.labels = labels;
        this.types = types;
    }

    public RowNavigator createNavigator() {
        return new RowNavigator(rows);
    }
}
