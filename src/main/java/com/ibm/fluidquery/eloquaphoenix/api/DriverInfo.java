package com.ibm.fluidquery.eloquaphoenix.api;

/**
 * What a driver tells of itself: its identifier and name, the text of its error codes, and how
 * its messages are shown.
 */
public abstract class DriverInfo {

    public abstract String getIdentifier();

    public abstract String getName();

    /** The text of one of the driver's error codes. */
    public abstract String describe(int errorCode);

    /** The message as the driver shows it; the base shows it as it is. */
    protected String decorateMessage(String baseMessage) {
        return baseMessage;
    }
}
