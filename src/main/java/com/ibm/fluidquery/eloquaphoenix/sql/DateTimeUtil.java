package com.ibm.fluidquery.eloquaphoenix.sql;

import java.util.Calendar;
import java.util.TimeZone;

/** Moves times between the default zone and a calendar's zone. */
public class DateTimeUtil {

    /** The same wall-clock time as time has in the default zone, read in cal's zone. */
    public static long adjustToCalendar(Calendar cal, long time) {
        return time + TimeZone.getDefault().getOffset(time) - cal.getTimeZone().getOffset(time);
    }

    /** The time of day of time in cal's zone, on 1 January 1970. */
    public static long toTimeOfDay(Calendar cal, long time) {
        cal.setTimeInMillis(time);
        cal.set(1970, 0, 1);
        return cal.getTimeInMillis();
    }
}
