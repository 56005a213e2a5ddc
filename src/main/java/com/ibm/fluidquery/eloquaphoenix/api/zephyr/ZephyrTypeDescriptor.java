/*
 * Maps a SQL type code to the ZephyrDataType for it, by naming the type whose constructor gives
 * that code back.
 */
package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.type.TypeDescriptor;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ZephyrDataType;

import java.sql.Types;

/**
 * The types of a REST driver's columns, by SQL type code.
 */
public class ZephyrTypeDescriptor implements TypeDescriptor<ZephyrDataType> {
    private final DriverBase driver;

    public ZephyrTypeDescriptor(DriverBase driver) {
        this.driver = driver;
    }

    @Override
    public ZephyrDataType forCode(int sqlType) {
        // Builds a new instance on every call. Codes without a case map to "text", which is
        // VARCHAR, so Types.DOUBLE comes back as a VARCHAR type and not as a numeric one.
        switch (sqlType) {
            case Types.TIMESTAMP:
                return new ZephyrDataType("datetime");
            case Types.DECIMAL:
                return new ZephyrDataType("decimal");
            case Types.INTEGER:
                return new ZephyrDataType("integer");
            case Types.BIGINT:
                return new ZephyrDataType("long");
            case Types.BOOLEAN:
                return new ZephyrDataType("boolean");
            case Types.LONGVARCHAR:
                return new ZephyrDataType("largetext");
            default:
                return new ZephyrDataType("text");
        }
    }
}
