package com.ibm.fluidquery.jdbc.eloquabase;

/** A cursor over the rows of a CursorSource. */
public interface CursorHandle {
}
