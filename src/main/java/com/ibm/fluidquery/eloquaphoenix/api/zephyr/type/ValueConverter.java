/*
 * The typed views of a field's value, each taking the field's metadata and the session along with
 * the value.
 */
package com.ibm.fluidquery.eloquaphoenix.api.zephyr.type;

import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.FieldMeta;

import java.math.BigDecimal;

/**
 * Converts a field's value to the JSON form of its SQL type.
 */
public interface ValueConverter<T> {
    /**
     * Returns an Object, not a String, so the JSON form can be whatever the converter builds.
     */
    Object toText(T value, FieldMeta field, Session session);

    int toInteger(T value, FieldMeta field, Session session);

    BigDecimal toDecimal(T value, FieldMeta field, Session session);

    double toDouble(T value, FieldMeta field, Session session);

    boolean toBoolean(T value, FieldMeta field, Session session);

    long toLong(T value, FieldMeta field, Session session);
}
