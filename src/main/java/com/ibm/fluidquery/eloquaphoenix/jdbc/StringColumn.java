/*
 * Varchar column that forwards every value to the base typed setter with TYPE_VARCHAR, the code
 * also given to the base constructor.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.jdbc.eloquabase.ColumnMetadata;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaStringColumn;

import java.sql.SQLException;

/** 
 * A class that implements a column type
 * 
 */


public class StringColumn extends EloquaStringColumn implements ValueSetter {

	public StringColumn(ColumnMetadata meta) {
				
		super(meta, TYPE_VARCHAR);
	}

	
	public void setValue(Object value) throws SQLException {
		
			this.setTypedValue(TYPE_VARCHAR, value);
	}

}
