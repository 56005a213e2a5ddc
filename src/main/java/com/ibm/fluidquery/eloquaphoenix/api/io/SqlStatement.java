package com.ibm.fluidquery.eloquaphoenix.api.io;

/**
 * A statement a session works for.
 */
public interface SqlStatement {
}
