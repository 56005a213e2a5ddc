/*
 * Base of AndNode and OrNode, exposing their joined operands by count and index.
 */
package com.ibm.fluidquery.eloquaphoenix.api.query;

/**
 * Conditions joined by one logical operator.
 */
public abstract class GroupNode extends OperatorNode {
    protected GroupNode(int code, QueryNode... operands) {
        super(code, operands);
    }

    public int size() {
        return operands.length;
    }

    public QueryNode get(int index) {
        // The index must be below size(), or the array access throws.
        return operands[index];
    }
}
