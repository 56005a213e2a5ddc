package com.ibm.fluidquery.eloquaphoenix.api.metadata;

/**
 * Makes the table definitions of a catalog.
 */
public interface MetadataFactory {
    /** A new, empty table definition. */
    TableMetadata newQuery();

    /** A new table definition for the table given by spec and ref. */
    TableMetadata createTable(TableMetadata spec, TableMetadata ref);
}
