/*
 * Timestamp column on top of DateColumn's epoch-seconds value that converts it to DriverTimestamp,
 * java.sql.Time, java.sql.Timestamp and formatted text. Most getters check isNull first and then
 * go through toTimeValue or toTime, which start from the column's calendar unless the caller
 * supplies one; toTimeValue clears and resets that calendar on each call. The scale given at
 * construction is passed to every format call.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.eloquaphoenix.sql.DateTimeUtil;
import com.ibm.fluidquery.jdbc.eloquabase.ColumnMetadata;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaColumn;
import com.ibm.fluidquery.jdbc.eloquabase.ExceptionFactory;
import com.ibm.fluidquery.jdbc.eloquabase.DriverTimestamp;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;


public class TimestampColumn extends DateColumn {
	
	 
	/**
	 * Passed to DriverTimestamp.format; copy carries it over to the new column.
	 */
	int scale;	
	/**
	 * Created on the first length-limited getString and reused for every later call on this
	 * column.
	 */
	char[] charBuffer;
	
	TimestampColumn(ColumnMetadata meta, int scale) {
		super(meta, TYPE_TIMESTAMP);
		this.scale = scale;
	}
	
	
	/**
	 * Returns a DriverTimestamp, and null only for SQL NULL.
	 */
	public Object getObject() throws SQLException {

		if (this.isNull) {
			   return null;
		} else {
			   return toTimeValue(null);
		}
	}
	
	
	public String getString() throws SQLException {
		if (this.isNull) return null;
		
		return toTimeValue(null).format(scale);
	}
	
	 
	public String getString(int maxLength, ExceptionFactory errorHelp) throws SQLException {

		if (this.isNull) {
			return null;
		} else {
		
			try {
		
				DriverTimestamp dr = toTimeValue(null);
				
				// use a character buffer to avoid creating a new one each time, but reuse our own cache of one across rows:
				if (charBuffer == null) charBuffer = new char[40];
				
				String rc = dr.format(charBuffer, scale);
				// A maxLength of -1 means no limit; longer text is cut, e.g. maxLength 10 keeps
				// the first 10 characters.
				if (maxLength != -1 && rc.length() > maxLength) rc = rc.substring(0, maxLength);

				return rc;
				
			} catch(Exception e) {
				
				// SQLExceptions pass through unchanged; any other failure becomes the error
				// helper's exception for code 6024.
				if (e instanceof SQLException) throw (SQLException)e;
				else throw errorHelp.createException(6024);
			}
		}
	}
	 

	public Time getTime() throws SQLException {
		if (this.isNull) return null;
		return toTime(null);
	}
	
	
	public Time getTime(int maxLength, ExceptionFactory errorHelp) throws SQLException {

		if (this.isNull) return null;
		
		try {
			return toTime(null);
			
		} catch(Exception e) {
			
				if (e instanceof SQLException) throw (SQLException)e;
				else throw errorHelp.createException(6024);
		}
	}
	

	
	public Time getTime(int maxLength, Calendar cal, ExceptionFactory errorHelp) throws SQLException {

		if (this.isNull) return null;
		
		try {
			return toTime(cal);
			
		} catch(Exception e) {
			
			if (e instanceof SQLException) throw (SQLException)e;
			else throw errorHelp.createException(6024);
		}
	}
	
	
	
	public DriverTimestamp getTimestamp() throws SQLException {
		if (this.isNull) return null;
		return toTimeValue(null);
	}
	
	
	public DriverTimestamp getTimestamp(int maxLength, ExceptionFactory errorHelp) throws SQLException {
		
		if (this.isNull) return null;
		
		try {
			return toTimeValue(null);
			
		} catch(Exception e) {
			
			if (e instanceof SQLException) throw (SQLException)e;
			else throw errorHelp.createException(6024);
		}
	}
	
	
	public DriverTimestamp getTimestamp(int maxLength, Calendar cal, ExceptionFactory errorHelp) throws SQLException {

		if (this.isNull) return null;
		
		try {
			return toTimeValue(cal);
			
		} catch(Exception e) {
			
			if (e instanceof SQLException) throw (SQLException)e;
			else throw errorHelp.createException(6024);
		}
	}
	

	public Timestamp getTimestamp(ExceptionFactory errorHelp) throws SQLException {

		// Tests value rather than isNull, which DateColumn keeps in step with it.
		if (this.value == null) return null;
		
		long tstamp = value.getEpochSeconds();
		tstamp *= 1000;
		int nanos = value.getNanos();
		
		Timestamp rc = new java.sql.Timestamp(tstamp);
		// Whole seconds in milliseconds leave the Timestamp's nanos at 0, so they are set only
		// when present; e.g. 5 s and 250000000 ns give 5000 ms with a .25 s fraction.
		if (nanos != 0) rc.setNanos(nanos);

		return rc;
	}
	
	
	public EloquaColumn copy() throws SQLException {
		
		TimestampColumn rc = new TimestampColumn(this.metadata, this.scale);

		// The copy shares this column's EpochTimeValue and gets its own calendar from the metadata
		// owner through the constructor.
		rc.value = this.value;
		rc.isNull = this.isNull;
		
		return rc;
	}


	//------------------------------------------------------------------------------------------	
	// time helpers
	//------------------------------------------------------------------------------------------
	

	private final Time toTime(Calendar cal) {
		
		long time = value.getEpochSeconds();
		time *= 1000;
		
		// Only a caller's calendar goes through adjustToCalendar; without one the column's
		// calendar is used as is, and both paths then reduce the time with toTimeOfDay.
		if (cal != null) time = DateTimeUtil.adjustToCalendar(cal, time);
		else cal = this.getCalendar();
		
		time = DateTimeUtil.toTimeOfDay(cal, time);

		return new java.sql.Time(time);
	}
	

	final DriverTimestamp toTimeValue(Calendar cal) throws SQLException {
		
		if (cal == null) cal = this.getCalendar();
		
		// Clears the calendar and sets it from the whole seconds; the nanos go into the
		// DriverTimestamp separately, so sub-second precision is kept.
		cal.clear();
		// Only the epoch seconds reach the calendar, e.g. 7 s sets it to 7000 ms.
		long time = value.getEpochSeconds();
		time *= 1000;
		cal.setTimeInMillis(time);
		 
		return new DriverTimestamp(cal, this.value.getNanos());
	}
	
	
	public void copyFrom(EloquaColumn other) throws SQLException {
		
		super.copyFrom(other);
		
		// Fixes the type code at 13 after the base copy, whatever the source column had.
		this.sqlType = 13;
	}	


}
