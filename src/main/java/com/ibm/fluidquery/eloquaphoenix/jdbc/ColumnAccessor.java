package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.jdbc.eloquabase.EloquaColumnAccessor;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaColumn;

/**
 *  Drives metadata and access to the java objects for a given column 
 */


public class ColumnAccessor extends EloquaColumnAccessor {
	
	static String revision = "$Revision: #1 $";
	EloquaColumn column;
	ValueSetter setter;
	
	
	/**
	 * The column index is passed straight to the base accessor.
	 */
	ColumnAccessor(int index) {
		super(index);
	}
	
	
	/**
	 * Always reports UTF-8, whatever the column.
	 */
	public String getEncoding() {
		return "utf-8";
	}

}
