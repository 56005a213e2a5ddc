package com.ibm.fluidquery.eloquautil;

/**
 * Holds the driver's opaque resource bytes; nothing in this program reads or decodes them.
 */
public class ResourceHolder {
    public static final byte[] resourceBytes = new byte[0];
}
