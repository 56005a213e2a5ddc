package com.ibm.fluidquery.eloquaphoenix.sql.map;

import java.math.BigDecimal;

/** The engine's values of a bulk job's row, made from the source's values. */
public class ValueMapper {

    public static Object fromBoolean(boolean value) {
        return value;
    }

    public static Object fromDecimal(BigDecimal value) {
        return value;
    }

    /** The double of these bits. */
    public static Object fromDoubleBits(long bits) {
        return Double.longBitsToDouble(bits);
    }

    public static Object fromString(String value) {
        return value;
    }

    public static Object fromInt(int value) {
        return value;
    }

    public static Object fromLong(long value) {
        return value;
    }
}
