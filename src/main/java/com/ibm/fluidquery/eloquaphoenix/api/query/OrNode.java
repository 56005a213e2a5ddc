/*
 * A WHERE-tree node that joins its operands with OR, carries the engine's OR code and dispatches
 * to visitOr.
 */
package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.sql.Expr;

/**
 * Conditions joined by OR.
 */
public class OrNode extends GroupNode {
    public OrNode(QueryNode... operands) {
        super(Expr.OR, operands);
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitOr(this);
    }
}
