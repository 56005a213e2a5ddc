package com.ibm.fluidquery.eloquaphoenix.sql.types;

/** A binary value of a row. */
public class BinaryValue {

    private final byte[] bytes;

    public BinaryValue(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
