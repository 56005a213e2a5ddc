/*
 * A WHERE-tree node testing one column IS NOT NULL; it holds a single operand, carries the
 * engine's IS NOT NULL code and dispatches to visitNotNull.
 */
package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.sql.Expr;

/**
 * A column tested IS NOT NULL.
 */
public class NotNullNode extends OperatorNode {
    public NotNullNode(QueryNode operand) {
        super(Expr.IS_NOT_NULL, operand);
    }

    public QueryNode getOperand() {
        return operands[0];
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitNotNull(this);
    }
}
