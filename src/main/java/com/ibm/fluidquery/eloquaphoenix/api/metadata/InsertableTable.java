package com.ibm.fluidquery.eloquaphoenix.api.metadata;

/**
 * A table that takes inserted rows.
 */
public interface InsertableTable {
}
