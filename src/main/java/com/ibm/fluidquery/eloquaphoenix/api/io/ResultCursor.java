package com.ibm.fluidquery.eloquaphoenix.api.io;

/**
 * A cursor over the rows of a query plan.
 */
public interface ResultCursor {
}
