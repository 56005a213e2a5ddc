package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ZephyrDataType;

/**
 * A field of a REST table, with the type that formats and parses its values.
 */
public interface ZephyrField {
    String getName();

    ZephyrDataType getDataType();
}
