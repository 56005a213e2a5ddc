package com.ibm.fluidquery.jdbc.eloquabase;

/** What a CursorHandle reads rows from. */
public interface CursorSource {
}
