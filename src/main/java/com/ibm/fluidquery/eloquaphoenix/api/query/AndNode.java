package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;

/**
 * Conditions joined by AND.
 */
public class AndNode extends GroupNode {
    public AndNode(QueryNode... operands) {
        super(40, operands);
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitAnd(this);
    }
}
