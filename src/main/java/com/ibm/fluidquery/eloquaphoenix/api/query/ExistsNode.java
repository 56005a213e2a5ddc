/*
 * A WHERE-tree node for an EXISTS test, with operator code 0, dispatched to the visitor's
 * visitExists.
 */
package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;

/**
 * An EXISTS test of a subquery.
 */
public class ExistsNode extends OperatorNode {
    public ExistsNode(QueryNode... operands) {
        super(0, operands);
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitExists(this);
    }
}
