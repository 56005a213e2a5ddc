package com.ibm.fluidquery.eloquaphoenix.api.metadata;

/** Describes the value a ValueConverter converts. */
public interface ValueMetadata {
}
