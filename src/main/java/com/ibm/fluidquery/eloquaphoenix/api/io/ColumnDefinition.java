package com.ibm.fluidquery.eloquaphoenix.api.io;

/**
 * The definition of a column to add.
 */
public interface ColumnDefinition {
}
