package com.ibm.fluidquery.eloquaphoenix.api.io;

import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;

import java.util.ArrayList;

/**
 * Rows to insert (operation 1), delete (2) or update (3) in one table, with the columns given
 * and the key column positions; failed rows are collected as BatchErrors.
 */
public class BatchRequest {
    public final SqlStatement statement;
    public final TableMetadata table;
    public final ColumnMetadata[] columns;
    public final int[] indexes;
    public final Object[][] rows;
    public final int operation;
    private final ArrayList<BatchError> errors = new ArrayList<>();

    public BatchRequest(SqlStatement statement, TableMetadata table, ColumnMetadata[] columns, int[] indexes, Object[][] rows, int operation) {
        this.statement = statement;
        this.table = table;
        this.columns = columns;
        this.indexes = indexes;
        this.rows = rows;
        this.operation = operation;
    }

    public SqlStatement getStatement() {
        return statement;
    }

    public void addError(BatchError error) {
        errors.add(error);
    }

    public ArrayList<BatchError> getErrors() {
        return errors;
    }
}
