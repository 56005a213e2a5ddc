package com.ibm.fluidquery.eloquaphoenix.api.io;

/**
 * Rows a session finds by key; the base session finds none.
 */
public interface RecordSet {
}
