/*
 * Converts a DataValue to a Java object by unwrapping it as an ObjectValue; callers share one
 * instance obtained through getInstance.
 */
package com.ibm.fluidquery.eloquaphoenix.convert;

import com.ibm.fluidquery.eloquaphoenix.api.data.DataValue;
import com.ibm.fluidquery.eloquaphoenix.api.data.ObjectValue;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ValueMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.Session;

public class ValueReader extends ValueConverter {

	private final static ValueReader INSTANCE = new ValueReader();
	
	
	private ValueReader() {
		
	}
	
	public static ValueConverter getInstance() {
		return INSTANCE;
	}
	
	@Override
	public Object getValue(Session session, ValueMetadata valueMetadata, DataValue value,
			long maxLength, int maxStringLength) {
		// The session, metadata and length limits are unused; a value that is not an ObjectValue
		// fails with ClassCastException.
		return ((ObjectValue)value).getValue();
	}

}
