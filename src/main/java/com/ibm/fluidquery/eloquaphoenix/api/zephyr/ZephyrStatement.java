package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.io.SqlStatement;

/**
 * A statement on a generic REST source.
 */
public class ZephyrStatement extends SqlStatement {
}
