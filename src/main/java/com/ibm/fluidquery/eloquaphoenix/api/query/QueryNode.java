package com.ibm.fluidquery.eloquaphoenix.api.query;

/**
 * A condition of a query's WHERE clause.
 */
public interface QueryNode {
}
