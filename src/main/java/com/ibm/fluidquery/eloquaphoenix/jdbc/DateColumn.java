package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.eloquaphoenix.sql.types.EpochTimeValue;
import com.ibm.fluidquery.jdbc.eloquabase.ColumnMetadata;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaColumn;
import com.ibm.fluidquery.jdbc.eloquabase.ColumnDataReader;
import com.ibm.fluidquery.jdbc.eloquabase.ColumnDataWriter;
import com.ibm.fluidquery.jdbc.eloquabase.ExceptionFactory;
import com.ibm.fluidquery.jdbc.eloquabase.DriverTimestamp;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

/** 
 * A class that implements a column type
 * 
 */


public class DateColumn extends EloquaColumn implements ValueSetter {
	
	
	/**
	 * Null exactly when isNull is true; setValue, setNull and readFrom keep both in step.
	 */
	EpochTimeValue value;

	Calendar calendar;
	
	DateColumn(ColumnMetadata meta, int type) {
		this.metadata = meta;
		this.sqlType = type;
		// The metadata owner must implement CalendarProvider, or construction throws
		// ClassCastException.
		this.calendar = ((CalendarProvider)metadata.owner).getCalendar();
	}

	
	/**
	 * null marks the column as SQL NULL; any other value must be an EpochTimeValue.
	 */
	public void setValue(Object value) throws SQLException {
		if (value == null) {
			
			this.value = null;
			this.isNull = true;
						
		} else {
			
			this.value = (EpochTimeValue)value;
			this.isNull = false;
		}
	}
	
	
	/**
	 * Layout: null flag, then only for non-null values epoch seconds (long), nanos (int) and scale
	 * (int); readFrom reads the same order.
	 */
	public void writeTo(ColumnDataWriter dst) throws SQLException {
	
		dst.writeBoolean(this.isNull);
		
		if (!this.isNull) {
			
			dst.writeLong(this.value.getEpochSeconds());
		    dst.writeInt(this.value.getNanos());
		    dst.writeInt(this.value.getScale());
		}
	}
	
	/**
	 * Must read fields in exactly the order writeTo writes them.
	 */
	public void readFrom(ColumnDataReader src) throws SQLException {
		
		this.isNull = src.readBoolean();
		
		if (this.isNull) {
			
			this.value = null;
			
		} else {
			
			long epochTime = src.readLong();
			int nanos = src.readInt()
;
			int scale = src.readInt()
;
			this.value = new EpochTimeValue(epochTime, nanos, scale);
		}
	}
	

	
	public void setNull(int sqlType) throws SQLException {
		
		this.value = null;
		this.isNull = true;
		
	}
	
	public Date getDate() throws SQLException {
		if (this.isNull) return null;
		return toDate(null);
	}
	
	
	/**
	 * Returns null for SQL NULL; exceptions other than SQLException become the helper's error
	 * 6024.
	 */
	public Date getDate(int precision, ExceptionFactory errorHelp) throws SQLException {
		
		if (this.isNull) return null;
		
		
		try{
			return toDate(null);
			
		} catch(Exception e) {
			
			if (e instanceof SQLException) throw (SQLException)e;
			else throw errorHelp.createException(6024);
		}
	}
	
	
	
	/**
	 * Same as above, but converts through the caller's calendar.
	 */
	public Date getDate(int precision, Calendar cal, ExceptionFactory errorHelp) throws SQLException {

		if (this.isNull) return null;
		
		
		try{
			return toDate(cal);
			
		} catch(Exception e) {
			
			if (e instanceof SQLException) throw (SQLException)e;
			else throw errorHelp.createException(6024);
		}
	}
	
	

	
	/**
	 * Seconds times 1000 give milliseconds, e.g. 86400 s becomes 86,400,000 ms; the calendar is
	 * then changed in place and cut to midnight.
	 */
	protected Date toDate(Calendar cal) {
				
		long time = value.getEpochSeconds();
		time *= 1000;
		
		// Without a caller calendar, the column's own calendar is used and its time is
		// overwritten.
		if (cal == null) cal = this.getCalendar();
		
		
		// getRawOffset is the zone's standard offset and leaves out daylight saving.
		time -= cal.getTimeZone().getRawOffset();
		cal.setTimeInMillis(time);
		cal.set( Calendar.HOUR_OF_DAY, 0); // java.sql.Date only carries the date, so the time fields are cleared
		cal.set( Calendar.MINUTE, 0);
		cal.set( Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long newTime = cal.getTimeInMillis();
		
		Date rc = new java.sql.Date(newTime);
		rc.toString();
		return rc;
	}
			
		
	/**
	 * The branches below read isNull only after super.copyFrom has run.
	 */
	public void copyFrom(EloquaColumn column) throws SQLException {
		
		super.copyFrom( column );
		
		if (this.isNull) {
			
			this.value = null;
			
		} else if (column instanceof DateColumn) {
			
			// Another DateColumn shares the same EpochTimeValue object; it is not copied.
			this.value = ((DateColumn)column).value;
		
		} else {
			// Other column types are converted through their DriverTimestamp; integer division by
			// 1000 drops milliseconds, e.g. 1500 ms becomes 1 s.
			DriverTimestamp de =  column.getTimestamp(-9999, metadata.getErrorHelper());
			long epochTime = de.getTime();
			epochTime /= 1000; // From milliseconds to seconds:
			int nanos = de.getNanos()
;
			this.value = new EpochTimeValue(epochTime, nanos);
		}
		
	}
	
	
	/**
	 * Subclasses use this as the default calendar when callers pass none.
	 */
	protected Calendar getCalendar() {
		return this.calendar;
	}

}
