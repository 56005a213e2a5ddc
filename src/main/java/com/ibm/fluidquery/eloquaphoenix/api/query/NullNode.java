package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;

/**
 * A column tested IS NULL.
 */
public class NullNode extends OperatorNode {
    public NullNode(QueryNode operand) {
        super(31, operand);
    }

    public QueryNode getOperand() {
        return operands[0];
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitNull(this);
    }
}
