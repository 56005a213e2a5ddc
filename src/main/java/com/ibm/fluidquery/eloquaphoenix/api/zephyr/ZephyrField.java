package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ZephyrDataType;

/**
 * A field of a REST table: its SQL column, the name the API gives it, its attributes, and the
 * type that formats and parses its values.
 */
public interface ZephyrField {
    String getName();

    /** The field's name in the API's JSON. */
    String getApiName();

    /** The attribute of that key (depth, id, query, search, select, true, false, default), or null. */
    String getAttribute(String key);

    ZephyrDataType getDataType();

    int getSqlType();

    boolean isNullable();

    boolean isUpdatable();

    boolean isMultiValued();

    /** The position of the field in the table's key, or -1. */
    int getKeyPosition();

    /** The key a comparison's value side is evaluated for. */
    Object getValueKey();

    /** A value as the API's filter text writes it. */
    String formatValue(Object value, Session session);
}
