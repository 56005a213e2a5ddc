package com.ibm.fluidquery.eloquaphoenix.api.zephyr.type;

/**
 * How a value is held in JSON when it is not a plain scalar.
 */
public enum ValueKind {
    JSON
}
