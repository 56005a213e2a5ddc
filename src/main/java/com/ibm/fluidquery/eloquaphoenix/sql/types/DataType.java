package com.ibm.fluidquery.eloquaphoenix.sql.types;

import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;

import com.ibm.fluidquery.eloquaphoenix.sql.ConfigLoader;
import com.ibm.fluidquery.eloquaphoenix.sql.error.Errors;

/**
 * The kinds of value the SQL engine evaluates, each held as one Java class.
 */
public enum DataType {

    BOOLEAN(Boolean.class), INTEGER(Integer.class), BIGINT(Long.class), DECIMAL(BigDecimal.class),
    DOUBLE(Double.class), VARCHAR(String.class), DATE(java.sql.Date.class), TIME(Time.class),
    TIMESTAMP(Timestamp.class), OBJECT(Object.class);

    final Class<?> javaClass;

    DataType(Class<?> javaClass) {
        this.javaClass = javaClass;
    }

    /** The kind held as the given class (primitives as their wrappers); OBJECT for any other. */
    public static DataType of(Class<?> type) {
        Class<?> wrapped = MethodType.methodType(type).wrap().returnType();
        for (DataType t : values())
            if (t.javaClass == wrapped)
                return t;
        return OBJECT;
    }

    /** The value as this kind; NULL stays NULL. */
    public Object convert(ConfigLoader configLoader, Object value) {
        if (value == null || javaClass.isInstance(value))
            return value;
        String text = value.toString().trim();
        try {
            switch (this) {
            case BOOLEAN:
                if (value instanceof Number)
                    return ((Number) value).doubleValue() != 0;
                if (text.equalsIgnoreCase("true") || text.equals("1"))
                    return Boolean.TRUE;
                if (text.equalsIgnoreCase("false") || text.equals("0"))
                    return Boolean.FALSE;
                throw new IllegalArgumentException(text);
            case INTEGER:
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            case BIGINT:
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case DECIMAL:
                return new BigDecimal(text);
            case DOUBLE:
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
            case VARCHAR:
                return value.toString();
            case DATE:
                return value instanceof java.util.Date ? new java.sql.Date(((java.util.Date) value).getTime())
                        : java.sql.Date.valueOf(text);
            case TIME:
                return value instanceof java.util.Date ? new Time(((java.util.Date) value).getTime()) : Time.valueOf(text);
            case TIMESTAMP:
                if (value instanceof java.util.Date)
                    return new Timestamp(((java.util.Date) value).getTime());
                return Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
            default:
                return value;
            }
        } catch (IllegalArgumentException e) {
            throw Errors.newException(4004, "'" + value + "' as " + this);
        }
    }

    /**
     * Compares two values that are not NULL. Numbers compare by value; a string compared with
     * another kind is first converted to that kind, and any other pair of kinds converts the
     * second value to the first one's kind.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof String && !(b instanceof String))
            a = of(b.getClass()).convert(null, a);
        else if (!(a instanceof java.util.Date && b instanceof java.util.Date) && a.getClass() != b.getClass())
            b = of(a.getClass()).convert(null, b);
        return ((Comparable) a).compareTo(b);
    }
}
