package com.ibm.fluidquery.eloquaphoenix.api.query;

/**
 * How a query is to be run.
 */
public interface QueryPlan {
}
