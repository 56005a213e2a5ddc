package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ValueConverter;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ValueKind;

/**
 * Describes where a field's value is found in a request or response and how it is converted.
 */
public interface FieldMeta {
    String getName();

    String getDisplayName();

    String getAlias();

    String getPath();

    /** name=prefix{}suffix of a field sent as a request parameter. */
    String getParamName();

    boolean isParameter();

    boolean isHeader();

    boolean isBody();

    boolean isComputed();

    boolean isRequired();

    boolean isInsertable();

    boolean isUpdatable();

    ValueConverter<?> getConverter();

    FieldType getType();

    ColumnInfo getColumnInfo();

    /** The JSON shape of a field's values. */
    interface FieldType {
        boolean isArrayKind();

        boolean isObjectKind();

        ValueKind getKind();

        boolean isSkipped();
    }

    /** The SQL side of a field. */
    interface ColumnInfo {
        int getSqlType();
    }
}
