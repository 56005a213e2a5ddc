/*
 * Boolean column filled from a BinaryValue, keeping only whether the first byte is zero.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.eloquaphoenix.sql.types.BinaryValue;
import com.ibm.fluidquery.jdbc.eloquabase.ColumnMetadata;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaBooleanColumn;

import java.sql.SQLException;

/** 
 * A class that implements a column type
 * 
 */


public class BooleanColumn extends EloquaBooleanColumn implements ValueSetter {

	public BooleanColumn(ColumnMetadata meta) {
		super(meta, TYPE_BOOLEAN);
	}

	
	public void setValue(Object value) throws SQLException {
		
		if (value == null) {
			this.clearValue();
		} else {
			
			byte[] bytes = ((BinaryValue) value).getBytes();
			
			// Only the first byte counts, so getBytes must return at least one byte; e.g. {0}
			// gives 0 and {5, 0} gives 1.
			this.value = (byte)(bytes[0] == 0 ? 0 : 1);
			this.isNull = false; this.cacheValid = false; this.cache = null;
		}
	}


	

	

}
