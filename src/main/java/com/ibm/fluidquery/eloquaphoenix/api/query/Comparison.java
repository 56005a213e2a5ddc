package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.Session;

/**
 * A column compared with a value: 21 =, 22 >=, 23 >, 24 <, 25 <=, 26 !=, 27 LIKE (the codes of
 * the engine's CompareExpr).
 */
public class Comparison extends OperatorNode {
    private final Object value;

    public Comparison(int operator, QueryNode operand, Object value) {
        super(operator, operand);
        this.value = value;
    }

    public int getOperator() {
        return getCode();
    }

    /** The column side. */
    public QueryNode getOperand() {
        return operands[0];
    }

    /** The value side, as the engine evaluated it for this statement. */
    public Object evaluate(Session session, Object key) {
        return value;
    }

    @Override
    public void accept(QueryVisitor visitor) throws AuthException {
        visitor.visitComparison(this);
    }
}
