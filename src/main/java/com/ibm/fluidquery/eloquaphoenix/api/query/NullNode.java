/*
 * A WHERE-tree node testing one column IS NULL; it holds a single operand, carries the engine's IS
 * NULL code and dispatches to visitNull.
 */
package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.sql.Expr;

/**
 * A column tested IS NULL.
 */
public class NullNode extends OperatorNode {
    public NullNode(QueryNode operand) {
        super(Expr.IS_NULL, operand);
    }

    public QueryNode getOperand() {
        return operands[0];
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitNull(this);
    }
}
