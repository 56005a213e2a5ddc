package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;

/**
 * A column matched against a pattern other than LIKE.
 */
public class PatternNode extends OperatorNode {
    public PatternNode(QueryNode... operands) {
        super(0, operands);
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitPattern(this);
    }
}
