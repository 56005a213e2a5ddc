package com.ibm.fluidquery.eloquaphoenix.api.io;

/**
 * Reads the rows of one query, page by page.
 */
public interface RowCursor {
}
