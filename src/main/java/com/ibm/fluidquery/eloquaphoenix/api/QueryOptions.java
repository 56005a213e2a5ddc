package com.ibm.fluidquery.eloquaphoenix.api;

/**
 * Options of a query: the most rows it may return.
 */
public interface QueryOptions {
    int getLimit();
}
