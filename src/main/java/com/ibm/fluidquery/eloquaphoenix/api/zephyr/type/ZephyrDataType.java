/*
 * The type of a REST field, with the SQL type code fixed in the constructor from the part of the
 * name before any parenthesis. Every request and response conversion uses that code: formatting
 * turns datetimes into epoch-second strings, parsing reads text back by SQL type, and the to*
 * methods coerce a value that may already be a Number or may still be text.
 */
package com.ibm.fluidquery.eloquaphoenix.api.zephyr.type;

import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.type.DateTimeValue;
import com.ibm.fluidquery.eloquaphoenix.api.type.TypeUtils;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrField;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * The type of a REST field, named as a column attribute string names it (text, text(n),
 * largetext, datetime, decimal, integer, long, boolean): its SQL type, and how its values are
 * formatted for requests and parsed from responses. Datetimes travel as epoch seconds.
 */
public class ZephyrDataType {
    private final String name;
    private final int sqlType;

    public ZephyrDataType(String name) {
        this.name = name;
        // The part in parentheses is dropped only to choose the code, while getName keeps the
        // whole string: "text(255)" gives "text" and VARCHAR, and any name not listed also gives
        // VARCHAR.
        String base = name.indexOf('(') < 0 ? name : name.substring(0, name.indexOf('('));
        switch (base) {
            case "datetime":
                sqlType = Types.TIMESTAMP;
                break;
            case "decimal":
                sqlType = Types.DECIMAL;
                break;
            case "integer":
                sqlType = Types.INTEGER;
                break;
            case "long":
                sqlType = Types.BIGINT;
                break;
            case "boolean":
                sqlType = Types.BOOLEAN;
                break;
            case "largetext":
                sqlType = Types.LONGVARCHAR;
                break;
            default:
                sqlType = Types.VARCHAR;
        }
    }

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }

    /** Whether an empty value stays an empty string (text types) rather than becoming NULL. */
    public boolean isNullable() {
        return sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR;
    }

    /** Whether values need the reader's own date parsing. */
    public boolean isSpecial() {
        return sqlType == Types.TIMESTAMP;
    }

    /**
     * No type of this class is raw.
     */
    public boolean isRaw() {
        return false;
    }

    /**
     * Integer division truncates toward zero: 1500 ms becomes "1". Any value other than a
     * DateTimeValue, null included, is returned unchanged.
     */
    public Object formatValue(Object value, ZephyrField field, Session session) {
        if (value instanceof DateTimeValue)
            return Long.toString(TypeUtils.toEpochMillis((DateTimeValue) value) / 1000L);
        return value;
    }

    /**
     * Text types come back untrimmed, while other types are trimmed first; bad numbers throw
     * NumberFormatException, and Boolean.valueOf gives false for anything other than "true" in any
     * case. A datetime is read as epoch seconds, with 0 as the second argument.
     */
    public Object parseValue(String text, ZephyrField field, Session session) {
        switch (sqlType) {
            case Types.INTEGER:
                return Integer.valueOf(text.trim());
            case Types.BIGINT:
                return Long.valueOf(text.trim());
            case Types.DECIMAL:
                return new BigDecimal(text.trim());
            case Types.BOOLEAN:
                return Boolean.valueOf(text.trim());
            case Types.TIMESTAMP:
                return new DateTimeValue(Long.parseLong(text.trim()), 0);
            default:
                return text;
        }
    }

    /**
     * A Number is narrowed with intValue, so 3.9 gives 3; anything else is parsed from its trimmed
     * text.
     */
    public Integer toInteger(Object value, ZephyrField field, Session session) {
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    public Long toLong(Object value, ZephyrField field, Session session) {
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    /**
     * Any value that is not a BigDecimal goes through toString, so a Double 1.5 becomes BigDecimal
     * "1.5".
     */
    public BigDecimal toBigDecimal(Object value, ZephyrField field, Session session) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public Double toDouble(Object value, ZephyrField field, Session session) {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
    }

    /**
     * Runs through formatValue first, so a DateTimeValue comes out as epoch seconds;
     * String.valueOf turns null into "null".
     */
    public Object toGeneric(Object value, ZephyrField field, Session session) {
        return String.valueOf(formatValue(value, field, session));
    }
}
