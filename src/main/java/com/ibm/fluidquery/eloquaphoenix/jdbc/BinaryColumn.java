/*
 * Column holding raw bytes, filled through ValueSetter from BinaryValue objects, where a null
 * object or null bytes both give SQL NULL.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.eloquaphoenix.sql.types.BinaryValue;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaBinaryColumn;
import com.ibm.fluidquery.jdbc.eloquabase.ColumnMetadata;

import java.sql.SQLException;

/** 
 * A class that implements a column type
 * 
 */


public class BinaryColumn extends EloquaBinaryColumn implements ValueSetter {
	
	
	protected BinaryColumn(ColumnMetadata meta) {
		
		this.initialize(meta);
		// Assigned after initialize so the binary code is the final type, whatever initialize set.
		this.sqlType = TYPE_BINARY;
	}

	
	public void setValue(Object value) throws SQLException {
		
		if (value == null) {
			this.clearValue();
		} else {
			
			byte[] bytes = ((BinaryValue) value).getBytes();
			
			// Any cached conversion belongs to the old bytes, so it is dropped first; the array is
			// then stored as given, not copied.
			this.cacheValid = false; this.cache = null;
			
			if (bytes == null) {
				this.isNull = true;
				this.value = null;
			} else {
				this.isNull = false;
				this.value = bytes;
			}
		}
	}
}
