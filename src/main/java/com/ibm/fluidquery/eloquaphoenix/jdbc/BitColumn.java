/*
 * Bit column whose setValue hands each object to the base typed setter with the bit type code.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.jdbc.eloquabase.ColumnMetadata;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaBitColumn;

import java.sql.SQLException;

/** 
 * A class that implements a column type
 * 
 */


public class BitColumn extends EloquaBitColumn implements ValueSetter {

	

	protected BitColumn(ColumnMetadata meta) {
		
		this.initialize(meta);
		// Set after initialize so TYPE_BIT is the final type code.
		this.sqlType = TYPE_BIT;
		
	}

	
	public void setValue(Object value) throws SQLException {
					
		this.setTypedValue(TYPE_BIT, value);
	}

}
