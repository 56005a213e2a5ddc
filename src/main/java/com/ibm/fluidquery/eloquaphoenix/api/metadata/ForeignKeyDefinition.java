package com.ibm.fluidquery.eloquaphoenix.api.metadata;

/**
 * The key a foreign key refers to.
 */
public interface ForeignKeyDefinition {
}
