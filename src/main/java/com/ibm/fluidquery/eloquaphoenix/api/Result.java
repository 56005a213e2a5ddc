package com.ibm.fluidquery.eloquaphoenix.api;

/**
 * What a session-level read or write gives back.
 */
public interface Result {
}
