/*
 * A catch-all WHERE-tree node for other expressions; it has operator code 0 and dispatches to the
 * visitor's visitExpression.
 */
package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;

/**
 * A condition given by any other expression.
 */
public class ExpressionNode extends OperatorNode {
    public ExpressionNode(QueryNode... operands) {
        super(0, operands);
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitExpression(this);
    }
}
