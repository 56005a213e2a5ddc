package com.ibm.fluidquery.eloquaphoenix.api;

/**
 * A read or write handed to a session-level operation.
 */
public interface DataRequest {
}
