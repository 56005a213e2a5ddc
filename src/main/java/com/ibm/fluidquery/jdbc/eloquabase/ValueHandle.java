package com.ibm.fluidquery.jdbc.eloquabase;

/** A parameter or column value. */
public interface ValueHandle {
}
