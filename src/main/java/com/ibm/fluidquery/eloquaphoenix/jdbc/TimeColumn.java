/*
 * Holds one nullable time-of-day value as a TimeValue and hands it to the column layer as a JDBC
 * Time, a DriverTimestamp or a string. Every conversion goes through toTime or toDateValue, which
 * place the value's seconds on 1 January 1970 in the caller's calendar or the connection's one
 * calendar. Conversions that fall back to that calendar all mutate the same instance. writeTo and
 * readFrom both begin with the null flag, and only a non-null column carries a payload after it.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.eloquaphoenix.sql.types.TimeValue;
import com.ibm.fluidquery.jdbc.eloquabase.BaseConnection;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaColumn;
import com.ibm.fluidquery.jdbc.eloquabase.ColumnDataReader;
import com.ibm.fluidquery.jdbc.eloquabase.ColumnDataWriter;
import com.ibm.fluidquery.jdbc.eloquabase.ExceptionFactory;
import com.ibm.fluidquery.jdbc.eloquabase.DriverTimestamp;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

public class TimeColumn extends EloquaColumn implements ValueSetter {

	/**
	 * Number of fractional-second digits getString shows; at zero or below no fraction is shown.
	 */
	int precision;
	TimeValue value;
	/**
	 * Default calendar when the caller passes none; toTime clears and refills it on every call.
	 */
	Calendar calendar;

	StringBuilder builder = null;
	static final String NANOS_SUFFIX = ".000000000";

	TimeColumn(BaseConnection connection, int precision) {
		this.connection = connection;
		sqlType = TYPE_TIME;
		calendar = ((EloquaConnection)connection.implConnection).getCalendar();
		this.precision = precision;
	}
	
	@Override
	public void writeTo(ColumnDataWriter streamWriter) throws SQLException {
		streamWriter.writeBoolean(isNull);
		if (!isNull) {
			streamWriter.writeInt(value.getSeconds());
			streamWriter.writeVarInt(value.getNanos());
			streamWriter.writeVarInt(value.getScale());
		}
	}

	@Override
	public void readFrom(ColumnDataReader streamReader) throws SQLException {
		isNull = streamReader.readBoolean();
		if (isNull) {
			value = null;
		} else {
			// The payload is read as writeTo wrote it: seconds, nanos and scale.
			int seconds = streamReader.readInt();
			int nanos = streamReader.readVarInt();
			int scale = streamReader.readVarInt();
			value = new TimeValue(seconds, nanos, scale);
		}
	}

	@Override
	public void setValue(Object object) throws SQLException {
		if (object == null) {
			value = null;
			isNull = true;
		} else {
			isNull = false;
			// Anything other than a TimeValue fails here with ClassCastException.
			value = (TimeValue) object;
		}
	}

	@Override
	public void setNull(int sqlType) throws SQLException {
		this.value = null;
		isNull = true;
	}
	
	@Override
	public EloquaColumn copy() throws SQLException {
		TimeColumn col = new TimeColumn(connection, precision);
		col.value = value;
		col.isNull = isNull;
		return col;
	}

	@Override
	public Object getObject() throws SQLException {
		if (isNull) {
			return null;	
		} else {
			return toTime(null);
		}
	}

	@Override
	public String getString() throws SQLException {
		if (isNull) {
			return null;
		}
		String ret = toTime(null).toString();
		int nanos = value.getNanos();
		if (nanos > 0) {
            if (builder == null) {
                builder = new StringBuilder(100);
            } else {
                builder.setLength(0);
            }
            builder.append(ret);
			// Worked case for time 12:34:56, nanos 5000000 and precision 3: the suffix gives
			// 12:34:56.000000000, cutting seven characters and appending the seven digits gives
			// 12:34:56.005000000, and cutting to 18 - 9 + 3 = 12 characters gives 12:34:56.005.
			// With zero nanos the plain Time string is returned.
			if (precision > 0) {
				// pad the nanoseconds to nine digits, then cut them to the precision
				builder.append(NANOS_SUFFIX);
				String nanoStr = String.valueOf(nanos);
				int length = nanoStr.length();
				builder.setLength(builder.length() - length);
				builder.append(nanoStr);						
				builder.setLength(builder.length() - 9 + precision);
			}	
			ret = builder.toString();
		}
		return ret;
	}
	
	@Override
	public String getString(int maxLength, ExceptionFactory exceptions)
			throws SQLException {
		if (isNull) {
			return null;
		}
		try {
			String col = getString();
			// A maxLength of -1 means no limit; otherwise the string is cut to maxLength
			// characters.
			if (maxLength != -1 && col.length() > maxLength) {
				col = col.substring(0, maxLength);
			}
			return col;
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException)e;
			}
			// Non-SQL failures become the factory's exception for code 6024, while SQLExceptions
			// pass through unchanged.
			throw exceptions.createException(6024);
		}
	}

	@Override
	public Time getTime() throws SQLException {
		if (isNull) {
			return null;
		}
		return toTime(null);
	}

	@Override
	public Time getTime(int maxLength, ExceptionFactory exceptions)
			throws SQLException {
		if (isNull) {
			return null;	
		}
		try {
			return toTime(null);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException)e;
			}
			throw exceptions.createException(6024);
		}		
	}

	@Override
	public Time getTime(int maxLength, Calendar cal, ExceptionFactory exceptions)
			throws SQLException {
		if (isNull) {
			return null;	
		}
		try {
			return toTime(cal);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException)e;
			}
			throw exceptions.createException(6024);
		}		
	}

	@Override
	public DriverTimestamp getTimestamp(int maxLength, ExceptionFactory exceptions)
			throws SQLException {
		if (isNull) {
			return null;	
		}
		try {
			return toDateValue(null);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException)e;
			}
			throw exceptions.createException(6024);
		}		
	}

	@Override
	public DriverTimestamp getTimestamp(int maxLength, Calendar cal,
			ExceptionFactory exceptions) throws SQLException {
		if (isNull) {
			return null;	
		}
		try {
			return toDateValue(cal);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException)e;
			}
			throw exceptions.createException(6024);
		}		
	}

	private final DriverTimestamp toDateValue(Calendar cal) {
		if (cal == null) {
			cal = calendar;
		}
		return new DriverTimestamp(1970, 0, 1, 0, 0, value.getSeconds(), value.getNanos(), cal);
	}
	
	private final Time toTime(Calendar cal) {
		if (cal == null) {
			cal = calendar;
		}
		// clear drops fields left by an earlier conversion, so only the fields set below count.
		cal.clear();
		cal.set(Calendar.YEAR, 1970);
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		// When the calendar is lenient, seconds past 59 roll over into hours and minutes, so 45296
		// becomes 12:34:56. The nanos are not used, so the resulting Time holds whole seconds
		// only.
		cal.set(Calendar.SECOND, value.getSeconds());
		long time = cal.getTimeInMillis();
		return new Time(time);
	}
	
	@Override
	public void copyFrom(EloquaColumn otherCol)
			throws SQLException {
		super.copyFrom(otherCol);
		// isNull here is the state left by super.copyFrom.
		if (isNull) {
			value = null;	
		} else if (otherCol instanceof TimeColumn) {
			value = ((TimeColumn)otherCol).value;
		} else {
			// For other column types the value comes from their Time in milliseconds: 45296789
			// becomes 45296 seconds plus 789 ms, scaled to 789000000 nanos.
			long l = otherCol.getTime(-9999, connection.getExceptionFactory()).getTime();
			int secs = (int)(l/1000);
			int nanos = (int)(l - (1000*secs));
			nanos *= 1000L * 1000L;
			value = new TimeValue(secs, nanos);	
		}
		// 12 is the time code of the base columns (the data factory's), as DateTimeColumn takes 11
		// and TimestampColumn 13 here.
		sqlType = 12;
	}
}
