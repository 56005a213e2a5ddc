package com.ibm.fluidquery.eloquaphoenix.api.metadata;

/**
 * A column of a table, holding the source's own field definition.
 */
public interface ColumnMetadata {
    Object getField();

    /** The display size of a sized column, else null. */
    Integer getDisplaySize();

    /** The precision of a sized column, else null. */
    Integer getPrecision();
}
