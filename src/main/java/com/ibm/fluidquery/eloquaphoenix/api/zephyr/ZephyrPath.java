package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

/**
 * One path of a table, relative to the service's base URL.
 */
public interface ZephyrPath {
    String getPath();
}
