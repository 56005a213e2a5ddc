package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;

/**
 * A leaf that sets no condition of its own: the column a condition tests.
 */
public class EmptyNode extends QueryNode {
    private final ColumnMetadata column;

    public EmptyNode(ColumnMetadata column) {
        this.column = column;
    }

    @Override
    public ColumnMetadata getColumn() {
        return column;
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitEmpty(this);
    }
}
