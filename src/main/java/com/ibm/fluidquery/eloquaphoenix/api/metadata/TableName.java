package com.ibm.fluidquery.eloquaphoenix.api.metadata;

/**
 * A reference to a table, giving the source's own table definition.
 */
public interface TableName {
    Object get();
}
