package com.ibm.fluidquery.eloquaphoenix.api;

/**
 * The state a session reports; the base session reports none.
 */
public interface SessionStatus {
}
