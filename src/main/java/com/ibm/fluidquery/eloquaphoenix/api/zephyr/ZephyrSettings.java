package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.ExceptionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.core.TraceLogger;

/**
 * The exception factory of a REST source, named after its base URL; it also builds the errors of
 * refused writes.
 */
public class ZephyrSettings extends ExceptionFactory {

    public ZephyrSettings(String baseUrl, TraceLogger tracer) {
        super(baseUrl, tracer);
    }

    public AuthException createError(String message) {
        return new AuthException(message, "HY000", 9073);
    }

    /** The driver's numbered error, its text from the driver's message bundle. */
    public AuthException create(Throwable cause, int code, Object[] args) {
        return new AuthException(text("com.ibm.fluidquery.jdbc.eloqua.EloquaLocal", code, args), "HY000", code, cause);
    }
}
