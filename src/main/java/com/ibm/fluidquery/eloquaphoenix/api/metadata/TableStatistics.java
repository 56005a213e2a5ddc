package com.ibm.fluidquery.eloquaphoenix.api.metadata;

/**
 * What is known of a table's size.
 */
public interface TableStatistics {
}
