/*
 * Builds log records in one shared buffer: begin() clears it, add(), append() and groups extend
 * it, and write() logs the message followed by the buffer, then clears it. For example,
 * begin().add("rows", 5) then write(INFO, "fetch ") logs "fetch [rows=5]".
 */
package com.ibm.fluidquery.eloquaphoenix.api.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes trace records to a java.util.logging logger. A record is built with begin(), then
 * add() pairs (optionally in named groups), then written with write(level, message).
 */
public class TraceLogger {
    private final Logger logger;
    private final StringBuilder record = new StringBuilder();

    public TraceLogger(Logger logger) {
        this.logger = logger;
    }

    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }

    public synchronized TraceLogger begin() {
        record.setLength(0);
        return this;
    }

    public synchronized TraceLogger add(String key, Object value) {
        record.append('[').append(key).append('=').append(value).append(']');
        return this;
    }

    public synchronized TraceLogger append(Object text) {
        record.append(text);
        return this;
    }

    public synchronized void beginGroup(String name) {
        // Opens "[name:"; pairs added before endGroup() nest inside it, e.g. "[page:[n=1]]".
        record.append('[').append(name).append(':');
    }

    public synchronized void endGroup() {
        record.append(']');
    }

    public synchronized void write(Level level, String message) {
        logger.log(level, message + record);
        record.setLength(0);
    }

    public void log(Level level, String method, String message) {
        // Logs directly, leaving any record being built untouched.
        logger.log(level, method + ": " + message);
    }

    public void log(Level level, String message) {
        // Unlike the three-argument form, this goes through write(), so a pending record is
        // appended to the message and cleared.
        write(level, message);
    }
}
