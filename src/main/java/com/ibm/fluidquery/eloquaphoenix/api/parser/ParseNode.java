package com.ibm.fluidquery.eloquaphoenix.api.parser;

/**
 * Base of the nodes of a parse tree. The expression nodes are the engine's Expr classes.
 */
public abstract class ParseNode {
}
