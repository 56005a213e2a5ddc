package com.ibm.fluidquery.eloquaphoenix.jdbc;

import java.util.Calendar;

/** Gives the calendar that date and time values are read in when a caller gives none. */
public interface CalendarProvider {

    Calendar getCalendar();
}
