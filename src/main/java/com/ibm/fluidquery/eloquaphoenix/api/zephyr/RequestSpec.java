package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

/**
 * How a response of a paged request is read: CSV or JSON, and the paths of its done flag and
 * next-page link.
 */
public interface RequestSpec {
    boolean isCsv();

    String getDonePath();

    String getNextPath();
}
