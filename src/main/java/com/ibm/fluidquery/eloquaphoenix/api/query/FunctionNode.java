/*
 * A WHERE-tree node for a function-call condition; its operator code is 0 and accept calls
 * visitFunction.
 */
package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;

/**
 * A condition made by a function call.
 */
public class FunctionNode extends OperatorNode {
    public FunctionNode(QueryNode... operands) {
        super(0, operands);
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitFunction(this);
    }
}
