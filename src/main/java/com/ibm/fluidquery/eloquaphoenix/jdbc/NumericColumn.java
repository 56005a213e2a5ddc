package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.jdbc.eloquabase.ColumnMetadata;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaColumn;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaNumericColumn;
import com.ibm.fluidquery.jdbc.eloquabase.ColumnDataReader;
import com.ibm.fluidquery.jdbc.eloquabase.ColumnDataWriter;
import com.ibm.fluidquery.jdbc.eloquabase.ExceptionFactory;

import java.sql.SQLException;

/** 
 * A class that implements a column type
 * 
 */


public class NumericColumn extends EloquaNumericColumn implements ValueSetter {

	/**
	 * Source type code stored with the value; writeTo and readFrom carry it, and getString
	 * tests it for 7.
	 */
	public int subType ;
	
	public NumericColumn(ColumnMetadata meta, int stype) {
		
		super(meta, TYPE_NUMERIC);
		
		this.subType = stype;
	}
		

	/**
	 * Copies subType, from another NumericColumn, in addition to the base copy.
	 */
	public void copyFrom(EloquaColumn other) throws SQLException {
		
		super.copyFrom(other);
		if (other instanceof NumericColumn) this.subType = ((NumericColumn) other).subType;
	
	}
	
	public EloquaColumn copy() throws SQLException {
		
		NumericColumn rc = new NumericColumn(this.metadata, this.subType);
		
		rc.isNull = this.isNull;
		rc.value = this.value;
		
		return rc;
	}
	
	
	/**
	 * Layout: null flag, then subType always, then the double only when not null; readFrom reads
	 * the same order.
	 */
	public void writeTo(ColumnDataWriter dst) throws SQLException {
		
		dst.writeBoolean(this.isNull);
	    dst.writeInt(this.subType);
	    if (!this.isNull) dst.writeDouble(this.value);
	}
	
	
	/**
	 * On null, value keeps its old content; the cache is invalidated in both cases.
	 */
	public void readFrom(ColumnDataReader src) throws SQLException {

		this.isNull = src.readBoolean();
		this.subType = src.readInt()
;
	    if (!this.isNull) this.value = src.readDouble(); 
	    
	    this.cacheValid = false; this.cache = null; 
	}

	public void setValue(Object value) throws SQLException {
				
		this.setTypedValue(TYPE_NUMERIC, value);
	}

	
	/**
	 * Casting to float prints float digits, e.g. a stored 0.10000000149011612 prints as 0.1.
	 */
	public String getString(int maxLength, ExceptionFactory errHelp) throws SQLException {
	
		// for FQ type "float", convert from float instead of double:
		if (this.isNull) return null;
		else if (this.subType == 7) return String.valueOf((float)this.value);
		else return super.getString(maxLength, errHelp);
	}
}
