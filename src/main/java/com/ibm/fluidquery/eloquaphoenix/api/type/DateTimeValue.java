package com.ibm.fluidquery.eloquaphoenix.api.type;

/**
 * A point in time as epoch seconds and nanoseconds: the value of a datetime column or literal.
 */
public class DateTimeValue {
    private final long seconds;
    private final int nanos;

    public DateTimeValue(long seconds, int nanos) {
        this.seconds = seconds;
        this.nanos = nanos;
    }

    public long getSeconds() {
        return seconds;
    }

    public int getNanos() {
        return nanos;
    }
}
