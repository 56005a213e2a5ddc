package com.ibm.fluidquery.eloquaphoenix.api;

import java.util.HashMap;

/**
 * Settings of the statement a session currently works for.
 */
public interface SessionSettings {
    String getServerName();

    HashMap getErrorMappings();

    long getRetryDelay();

    Object getValue(String key);
}
