package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.ExceptionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.core.TraceLogger;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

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
        String text;
        try {
            text = MessageFormat.format(ResourceBundle.getBundle("com.ibm.fluidquery.jdbc.eloqua.EloquaLocal").getString(String.valueOf(code)), args);
        } catch (MissingResourceException e) {
            text = "(Internal Error) Message " + code + " not found.";
        }
        return new AuthException(text, "HY000", code, cause);
    }
}
