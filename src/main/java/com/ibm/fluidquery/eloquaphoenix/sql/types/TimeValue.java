package com.ibm.fluidquery.eloquaphoenix.sql.types;

/** A time of day: seconds since midnight, nanoseconds and the digits of the fraction. */
public class TimeValue {

    private final int seconds;

    private final int nanos;

    private final int scale;

    public TimeValue(int seconds, int nanos, int scale) {
        this.seconds = seconds;
        this.nanos = nanos;
        this.scale = scale;
    }

    public TimeValue(int seconds, int nanos) {
        this(seconds, nanos, 0);
    }

    public int getSeconds() {
        return seconds;
    }

    public int getNanos() {
        return nanos;
    }

    public int getScale() {
        return scale;
    }
}
