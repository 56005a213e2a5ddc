package com.ibm.fluidquery.eloquaphoenix.api.metadata;

/**
 * A field of a table, holding the source's own field description.
 */
public interface MetadataField {
    Object getMeta();
}
