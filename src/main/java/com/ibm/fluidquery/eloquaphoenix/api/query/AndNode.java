/*
 * A WHERE-tree node that joins its operands with AND, carries the engine's AND code and dispatches
 * to visitAnd.
 */
package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.sql.Expr;

/**
 * Conditions joined by AND.
 */
public class AndNode extends GroupNode {
    public AndNode(QueryNode... operands) {
        super(Expr.AND, operands);
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitAnd(this);
    }
}
