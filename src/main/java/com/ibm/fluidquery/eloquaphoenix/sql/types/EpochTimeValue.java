package com.ibm.fluidquery.eloquaphoenix.sql.types;

/** A point in time: seconds since 1970-01-01 UTC, nanoseconds and the digits of the fraction. */
public class EpochTimeValue {

    private final long epochSeconds;

    private final int nanos;

    private final int scale;

    public EpochTimeValue(long epochSeconds, int nanos, int scale) {
        this.epochSeconds = epochSeconds;
        this.nanos = nanos;
        this.scale = scale;
    }

    public EpochTimeValue(long epochSeconds, int nanos) {
        this(epochSeconds, nanos, 0);
    }

    /** From milliseconds since 1970-01-01 UTC. */
    public EpochTimeValue(long millis) {
        this(Math.floorDiv(millis, 1000), (int) Math.floorMod(millis, 1000) * 1000000);
    }

    public long getEpochSeconds() {
        return epochSeconds;
    }

    public int getNanos() {
        return nanos;
    }

    public int getScale() {
        return scale;
    }
}
