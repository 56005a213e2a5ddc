package com.ibm.fluidquery.eloquaphoenix.api;

import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;

/**
 * The tables a source lists, looked up by name.
 */
public interface TableQuery extends TableMetadata {
    /** The table of that name, or null. */
    Object findTable(String name);

    /** Removes the table of that name from the list; the table removed, or null. */
    Object removeTable(String name);
}
