package com.ibm.fluidquery.jdbc.eloquabase;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A timestamp made from a calendar's whole seconds and a count of nanoseconds.
 */
public class DriverTimestamp extends Timestamp {

    public DriverTimestamp(Calendar cal, int nanos) {
        super(cal.getTimeInMillis());
        setNanos(nanos);
    }

    /** The fields are read in cal's zone; month 0 is January, and seconds past 59 roll over. */
    public DriverTimestamp(int year, int month, int day, int hour, int minute, int second,
        int nanos, Calendar cal) {
        this(set(cal, year, month, day, hour, minute, second), nanos);
    }

    private static Calendar set(Calendar cal, int year, int month, int day, int hour, int minute,
        int second) {
        cal.clear();
        cal.set(year, month, day, hour, minute, second);
        return cal;
    }

    /** Microseconds since 1970-01-01 00:00 UTC. */
    public long getValue() {
        return Math.floorDiv(getTime(), 1000) * 1000000 + getNanos() / 1000;
    }

    /** yyyy-mm-dd hh:mm:ss with scale digits of the fraction (none at 0). */
    public String format(int scale) {
        return format(new char[40], scale);
    }

    /** As format(int), built in buf, which must hold the text. */
    public String format(char[] buf, int scale) {
        String s = toString();
        int len = s.indexOf('.');
        s.getChars(0, len, buf, 0);
        if (scale > 0) {
            buf[len++] = '.';
            for (int i = 0, d = 100000000; i < scale && i < 9; i++, d /= 10) {
                buf[len++] = (char) ('0' + getNanos() / d % 10);
            }
        }
        return new String(buf, 0, len);
    }
}
