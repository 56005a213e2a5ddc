/*
 * Double column whose setValue defers to the base typed setter with TYPE_DOUBLE, the same code
 * given to the base constructor.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.jdbc.eloquabase.ColumnMetadata;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaDoubleColumn;

import java.sql.SQLException;

/** 
 * A class that implements a column type
 * 
 */


public class DoubleColumn extends EloquaDoubleColumn implements ValueSetter {
	
	
	public DoubleColumn(ColumnMetadata meta) {
		
		super(meta, TYPE_DOUBLE);
		
	}


	
	public void setValue(Object src) throws SQLException {

		this.setTypedValue(TYPE_DOUBLE, src);
	}

}
