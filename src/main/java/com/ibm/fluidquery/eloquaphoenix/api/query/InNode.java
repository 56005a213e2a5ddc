package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.sql.Expr;

/**
 * A column tested against a list of values (IN).
 */
public class InNode extends OperatorNode {
    public InNode(QueryNode... operands) {
        super(Expr.IN, operands);
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitIn(this);
    }
}
