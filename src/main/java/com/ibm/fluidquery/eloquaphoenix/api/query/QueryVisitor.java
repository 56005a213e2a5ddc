/*
 * Base visitor for WHERE trees: each node's accept calls the matching method here, and every
 * operator-kind method defaults to visitOperator, which does nothing, so a subclass overrides only
 * the kinds it handles. None of these defaults descends into operands, so a subclass that needs
 * the children walks them itself, for example through GroupNode.get.
 */
package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;

/**
 * Walks a WHERE tree: one method per node kind. An operator kind a visitor does not handle goes
 * to visitOperator; by default nothing is done.
 */
public abstract class QueryVisitor {
    public void visitAnd(AndNode node) throws AuthException {
        visitOperator(node);
    }

    public void visitOr(OrNode node) throws AuthException {
        visitOperator(node);
    }

    public void visitComparison(Comparison node) throws AuthException {
        visitOperator(node);
    }

    public void visitNull(NullNode node) throws AuthException {
        visitOperator(node);
    }

    public void visitNotNull(NotNullNode node) throws AuthException {
        visitOperator(node);
    }

    public void visitIn(InNode node) throws AuthException {
        visitOperator(node);
    }

    public void visitPattern(PatternNode node) throws AuthException {
        visitOperator(node);
    }

    public void visitFunction(FunctionNode node) throws AuthException {
        visitOperator(node);
    }

    public void visitArithmetic(ArithmeticNode node) throws AuthException {
        visitOperator(node);
    }

    public void visitExpression(ExpressionNode node) throws AuthException {
        visitOperator(node);
    }

    public void visitSubquery(SubqueryNode node) throws AuthException {
        visitOperator(node);
    }

    public void visitExists(ExistsNode node) throws AuthException {
        visitOperator(node);
    }

    /**
     * Receives every operator kind whose method is not overridden, so an AndNode lands here when
     * visitAnd is left alone.
     */
    public void visitOperator(OperatorNode node) throws AuthException {
    }

    /**
     * Column leaves come here directly, not through visitOperator, because EmptyNode is not an
     * OperatorNode.
     */
    public void visitEmpty(EmptyNode node) throws AuthException {
    }
}
