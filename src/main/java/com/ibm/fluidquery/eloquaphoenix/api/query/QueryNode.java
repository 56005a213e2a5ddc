package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;

/**
 * A node of a query's WHERE tree; accept hands it to the visitor method of its kind.
 */
public abstract class QueryNode {
    public abstract void accept(QueryVisitor visitor) throws AuthException;

    /** The column this node stands for; null for every node but a column reference. */
    public ColumnMetadata getColumn() {
        return null;
    }
}
