/*
 * A WHERE-tree node for an arithmetic condition; it carries operator code 0 and hands itself to
 * the visitor's visitArithmetic.
 */
package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;

/**
 * A condition over an arithmetic expression.
 */
public class ArithmeticNode extends OperatorNode {
    public ArithmeticNode(QueryNode... operands) {
        super(0, operands);
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitArithmetic(this);
    }
}
