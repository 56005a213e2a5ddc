package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

/** The text of one of a REST source's error codes. */
public class ZephyrMessage {
    private final String text;

    public ZephyrMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
