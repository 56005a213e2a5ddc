package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;

/**
 * A condition made by an operator, with the operator's code (the engine's opcodes: 21-27
 * comparisons, 30 IN, 31 IS NULL, 32 IS NOT NULL, 40 AND, 41 OR; 0 for kinds the engine gives
 * no code); the operands are below it.
 */
public class OperatorNode extends QueryNode {
    private final int code;
    protected final QueryNode[] operands;

    public OperatorNode(int code, QueryNode... operands) {
        this.code = code;
        this.operands = operands;
    }

    public int getCode() {
        return code;
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitOperator(this);
    }
}
