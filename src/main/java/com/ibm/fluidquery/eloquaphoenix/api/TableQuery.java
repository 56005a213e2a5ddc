package com.ibm.fluidquery.eloquaphoenix.api;

import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;

/**
 * The tables a source lists, looked up by name.
 */
public interface TableQuery extends TableMetadata {
    /** The table of that name, or null. */
    Object findTable(String name);
}
