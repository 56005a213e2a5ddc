package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.jdbc.eloquabase.ColumnMetadata;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaIntegerColumn;

import java.sql.SQLException;

/** 
 * A class that implements a column type
 * 
 */


public class IntegerColumn extends EloquaIntegerColumn implements ValueSetter {
	

	protected IntegerColumn(ColumnMetadata meta) {
		
		super(meta, TYPE_INTEGER);
	}
	
	
	public void setValue(Object value) throws SQLException {
		this.setTypedValue(TYPE_INTEGER, value);
	}
	
	
	/**
	 * Overrides the base setter and ignores type; value must be a Number, narrowed by intValue, e.g.
	 * 3.9 becomes 3 and 2^31 wraps to -2147483648.
	 */
	public void setTypedValue(int type, Object value) throws SQLException {
		
		if (value == null) {
			
			// The old value stays in place, but isNull hides it.
			this.isNull = true;
			
		} else {
			
			this.value = ((Number)value).intValue();
			
			this.isNull = false;
		}
		
		// Every set invalidates the cached conversion.
		this.cacheValid = false; this.cache = null;
	}
}
