package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;

/**
 * A condition over the rows of a subquery.
 */
public class SubqueryNode extends OperatorNode {
    public SubqueryNode(QueryNode... operands) {
        super(0, operands);
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitSubquery(this);
    }
}
