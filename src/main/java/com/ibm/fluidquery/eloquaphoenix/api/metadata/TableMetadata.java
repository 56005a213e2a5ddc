package com.ibm.fluidquery.eloquaphoenix.api.metadata;

/**
 * A table a session exposes.
 */
public interface TableMetadata {
}
