package com.ibm.fluidquery.eloquaphoenix.sql.map;

public class MapSupport {

    /** The argument array of a call without arguments. */
    public static final Object[] EMPTY_ARGS = {};
}
