package com.ibm.fluidquery.eloquaphoenix.api.io;

/**
 * The definition of a table to create.
 */
public interface TableDefinition {
}
