package com.ibm.fluidquery.eloquaphoenix.api.metadata;

/**
 * A table a session exposes: its SQL name, its columns and the source's own definition of it.
 */
public interface TableMetadata {
    String getName();

    /** The source's own definition of the table. */
    Object getEntity();

    /** The column of that name (case aside), or null. */
    ColumnMetadata findColumn(String name);

    ColumnMetadata[] getColumns();

    ColumnMetadata getColumn(int index);
}
