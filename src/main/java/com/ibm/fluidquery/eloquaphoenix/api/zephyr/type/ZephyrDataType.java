package com.ibm.fluidquery.eloquaphoenix.api.zephyr.type;

import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrField;

/**
 * The type of a REST field: formats values for requests and parses them from responses.
 */
public interface ZephyrDataType {
    Object formatValue(Object value, ZephyrField field, Session session);

    Object parseValue(String text, ZephyrField field, Session session);
}
