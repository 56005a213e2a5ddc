package com.ibm.fluidquery.eloquaphoenix.api.core;

import org.apache.http.HttpEntity;

/**
 * A single-row write an engine has prepared: where it goes, its body, and the key value it
 * already knows.
 */
public interface RowChange {
    String getPath();

    boolean isUpdated();

    String getBody();

    HttpEntity getEntity();

    Object getValue();
}
