/*
 * Date column on top of DateColumn that gives its epoch-seconds value as a java.sql.Date for
 * objects and strings, and as a DriverTimestamp with zero nanoseconds for timestamps. Conversions
 * use the calendar DateColumn takes from the metadata owner unless a caller passes one, and
 * toDateValue clears and resets that calendar on each timestamp read.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.jdbc.eloquabase.ColumnMetadata;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaColumn;
import com.ibm.fluidquery.jdbc.eloquabase.ExceptionFactory;
import com.ibm.fluidquery.jdbc.eloquabase.DriverTimestamp;

import java.sql.SQLException;
import java.util.Calendar;

public class DateTimeColumn extends DateColumn {
	
	DateTimeColumn(ColumnMetadata meta) {
		super(meta, TYPE_DATE);
	}

	
	public EloquaColumn copy() throws SQLException {
		
		DateTimeColumn rc = new DateTimeColumn(this.metadata);
		
		// The copy shares this column's EpochTimeValue object and gets its calendar through the
		// constructor.
		rc.value = this.value;
		rc.isNull = this.isNull;
		
		return rc;
	}
	
	
	public Object getObject() throws SQLException {

		if (this.isNull) return null;
		
		return toDate(null);

	}
	
	

	
	public String getString() throws SQLException {
		
		if (this.isNull) return null;
		return toDate(null).toString();
	}
	
	
	public String getString(int maxLength, ExceptionFactory errorHelp) throws SQLException {

		if (this.isNull) return null;

		try {

			String rc = toDate(null).toString();
			// A maxLength of -1 means no limit; otherwise the date text is cut, e.g. a
			// 10-character date with maxLength 4 keeps its first 4 characters.
			if (maxLength != -1 && rc.length() > maxLength) rc = rc.substring(0, maxLength);

			return rc;
			
		} catch(Exception e) {
			
			if (e instanceof SQLException) throw (SQLException)e;
			else throw errorHelp.createException(6024);
		}
	}

	
	public DriverTimestamp getTimestamp() throws SQLException {
		if (this.isNull) return null;
		return toDateValue(null);
	}
	
	public DriverTimestamp getTimestamp(int maxLength, ExceptionFactory errorHelp) throws SQLException {
		
		if (this.isNull) return null;
		
		try {
		
			return toDateValue(null);
			
		} catch(Exception e) {
			
			if (e instanceof SQLException) throw (SQLException)e;
			else throw errorHelp.createException(6024);
		}
	}
	
	
	public DriverTimestamp getTimestamp(int maxLength, Calendar cal, ExceptionFactory errorHelp) throws SQLException {		

		if (this.isNull) return null;
		
		try {
		
			return toDateValue(cal);
			
		} catch(Exception e) {
			
			if (e instanceof SQLException) throw (SQLException)e;
			else throw errorHelp.createException(6024);
		}
	}
	

	
	private final DriverTimestamp toDateValue(Calendar cal) {
		
		if (cal == null) cal = this.getCalendar();
		
		cal.clear();
		long time = value.getEpochSeconds();
		time *= 1000;
		cal.setTimeInMillis(time);

		// Nanoseconds are passed as 0, so any sub-second part of the stored value is dropped; e.g.
		// 90 epoch seconds become 90000 ms.
		return new DriverTimestamp(cal, 0);
	}
	
	
	public void copyFrom(EloquaColumn other) throws SQLException {
		
		super.copyFrom(other);

		// Fixes the type code at 11 after the base copy, whatever the source column had.
		this.sqlType = 11;
	}
	
	
}
