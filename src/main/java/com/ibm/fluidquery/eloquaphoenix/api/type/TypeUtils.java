/*
 * Converts between DateTimeValue and epoch milliseconds, dropping nanos below one millisecond.
 */
package com.ibm.fluidquery.eloquaphoenix.api.type;

/**
 * Conversions between datetime values and epoch milliseconds.
 */
public class TypeUtils {
    public static long toEpochMillis(DateTimeValue value) {
        return value.getSeconds() * 1000L + value.getNanos() / 1000000;
    }

    public static DateTimeValue toObject(long epochMillis) {
        // floorDiv and floorMod keep nanos non-negative before 1970: -1 ms gives -1 s and
        // 999000000 nanos.
        return new DateTimeValue(Math.floorDiv(epochMillis, 1000L), (int) Math.floorMod(epochMillis, 1000L) * 1000000);
    }
}
