/*
 * Small integer column that initializes from metadata, then fixes its type code as TYPE_SMALLINT
 * and fills values through the base typed setter.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.jdbc.eloquabase.ColumnMetadata;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaSmallIntColumn;

import java.sql.SQLException;

/** 
 * A class that implements a column type
 * 
 */


public class SmallIntColumn extends EloquaSmallIntColumn implements ValueSetter {
	

	protected SmallIntColumn(ColumnMetadata meta) {
		
		this.initialize(meta);
		this.sqlType = TYPE_SMALLINT;
	}


	
	public void setValue(Object value) throws SQLException {
		this.setTypedValue(TYPE_SMALLINT, value);
	}
}
