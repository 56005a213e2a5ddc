package com.ibm.fluidquery.eloquaphoenix.api;

/**
 * The address one paged request reads; its text form names it in messages.
 */
public interface Endpoint {
}
