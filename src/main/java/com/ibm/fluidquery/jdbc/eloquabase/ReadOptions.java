package com.ibm.fluidquery.jdbc.eloquabase;

/** How a ResultHandle reads its rows. */
public interface ReadOptions {
}
