package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;

/**
 * Conditions joined by OR.
 */
public class OrNode extends GroupNode {
    public OrNode(QueryNode... operands) {
        super(41, operands);
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitOr(this);
    }
}
