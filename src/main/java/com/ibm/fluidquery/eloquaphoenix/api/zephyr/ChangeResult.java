/*
 * Carries one flag telling whether an insert or update changed the row.
 */
package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.Result;

public class ChangeResult implements Result {
	public boolean updated = false;
}
