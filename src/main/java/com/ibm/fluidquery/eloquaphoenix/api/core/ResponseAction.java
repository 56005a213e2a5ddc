package com.ibm.fluidquery.eloquaphoenix.api.core;

/**
 * What the session does with a response.
 */
public enum ResponseAction {
    OK, FAIL, ZERO_ROWS, REAUTHENTICATE, RESET, RETRY_AFTER, RETRY_ONCE, RETRY_GOOGLE, RETRY_AWS, RETRY_FIXED
}
