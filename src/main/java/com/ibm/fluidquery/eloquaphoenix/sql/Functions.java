package com.ibm.fluidquery.eloquaphoenix.sql;

/**
 * The SQL functions, one public static method per function and argument count. Functions with a
 * fixed argument list give NULL for any NULL argument without being called.
 */
public class Functions {

    public static String upper(String s) {
        return s.toUpperCase();
    }

    public static String lower(String s) {
        return s.toLowerCase();
    }

    /** The characters from the 1-based position start on. */
    public static String substring(String s, int start) {
        return s.substring(Math.min(Math.max(start, 1), s.length() + 1) - 1);
    }

    /** At most length characters from the 1-based position start on. */
    public static String substring(String s, int start, int length) {
        if (length < 0)
            throw new IllegalArgumentException("negative length " + length);
        int from = Math.min(Math.max(start, 1), s.length() + 1);
        int to = (int) Math.min(Math.max((long) start + length, from), s.length() + 1);
        return s.substring(from - 1, to - 1);
    }

    public static Object coalesce(Object... values) {
        for (Object v : values)
            if (v != null)
                return v;
        return null;
    }
}
