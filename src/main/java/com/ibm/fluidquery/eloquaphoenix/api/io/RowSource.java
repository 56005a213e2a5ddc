package com.ibm.fluidquery.eloquaphoenix.api.io;

/**
 * A source of rows for the given kind of operation; the base session opens none.
 */
public interface RowSource {
    /** The operation a row source is opened for. */
    enum Kind { READ, WRITE }
}
