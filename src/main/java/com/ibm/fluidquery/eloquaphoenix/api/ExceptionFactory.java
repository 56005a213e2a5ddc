/*
 * Builds AuthExceptions, each with a message, a SQL state and a driver error code. The static
 * methods return them directly, while the instance methods also pass each one through log. log
 * writes the message at CONFIG under the driver name when the tracer allows it. Numbered texts
 * come from text, which looks the code up as a string key in the bundle and formats it with
 * MessageFormat, so {0}, {1} in a pattern take the args in order. I/O failures get 08S01 with code
 * 9900, wrapped causes 9901 and general failures 9902.
 */
package com.ibm.fluidquery.eloquaphoenix.api;

import com.ibm.fluidquery.eloquaphoenix.api.core.CharsetUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.TraceLogger;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * Builds the AuthExceptions of the REST layer; the texts of numbered errors come from the base
 * message bundle.
 */
public class ExceptionFactory {
    private static final String BUNDLE = "com.ibm.fluidquery.jdbc.eloquabase.BaseLocal";
    private final String driverName;
    private final TraceLogger tracer;

    public ExceptionFactory(String driverName, TraceLogger tracer) {
        this.driverName = driverName;
        this.tracer = tracer;
    }

    private static String text(int code, String[] args) {
        return text(BUNDLE, code, args);
    }

    /** The text of a numbered error from the bundle, formatted with the args unless they are null. */
    protected static String text(String bundle, int code, Object[] args) {
        try {
            // ResourceBundle.getBundle resolves for the default locale; code 9950 looks up the key
            // "9950".
            String pattern = ResourceBundle.getBundle(bundle).getString(String.valueOf(code));
            return args == null ? pattern : MessageFormat.format(pattern, args);
        } catch (MissingResourceException e) {
            // A missing bundle and a missing key both end here, so the caller still gets a message
            // instead of a second exception.
            return "(Internal Error) Message " + code + " not found.";
        }
    }

    private AuthException log(AuthException e) {
        // A null tracer skips logging; the exception is returned either way so callers can write
        // throw log(...).
        if (tracer != null && tracer.isLoggable(Level.CONFIG))
            tracer.log(Level.CONFIG, driverName, e.getMessage());
        return e;
    }

    public static AuthException create(Object context, int code, int detail, String[] args) {
        return new AuthException(text(code, args), "HY000", code);
    }

    public static AuthException create(String message, String sqlState, int code) {
        return new AuthException(message, sqlState, code);
    }

    /**
     * The cause's toString fills {0} of the code's pattern; a null cause gives the text null.
     */
    public static AuthException create(Object context, Exception cause, int code) {
        return new AuthException(text(code, new String[] { String.valueOf(cause) }), "HY000", code, cause);
    }

    public static AuthException ioError(IOException cause, String message) {
        return new AuthException(message + ": " + cause, "08S01", 9900, cause);
    }

    public static AuthException unsupported(String operation) {
        return new AuthException(text(9073, null) + " " + operation, "0A000", 9073);
    }

    public static AuthException wrap(Exception cause) {
        // An AuthException passes through unchanged, keeping its state and code, so wrapping twice
        // adds no layer.
        return cause instanceof AuthException ? (AuthException) cause : new AuthException(String.valueOf(cause), "HY000", 9901, cause);
    }

    public static AuthException wrapWithMessage(IOException cause, String message) {
        return new AuthException(message == null ? String.valueOf(cause) : message, "08S01", 9900, cause);
    }

    public static AuthException missingProperty(String key) {
        return new AuthException(text(9950, new String[] { key }), "08001", 9950);
    }

    public AuthException fromCode(int code) {
        return log(new AuthException(text(code, null), "HY000", code));
    }

    public AuthException create(int code, CharsetUtils response) {
        // With a response the detail is status and reason, e.g. 404 Not Found; without one it is
        // an empty string.
        String detail = response == null ? "" : response.getStatusCode() + " " + response.getReasonPhrase();
        return log(new AuthException(text(code, new String[] { detail }), "08001", code));
    }

    public AuthException createRangeError(String key, int min, int max) {
        // The args fill {0} to {3} as key, an empty string, min and max, e.g. key, "", 1, 100.
        return log(new AuthException(text(9952, new String[] { key, "", String.valueOf(min), String.valueOf(max) }), "HY024", 9952));
    }

    public AuthException withSqlState(Throwable cause, String message, String sqlState, int code) {
        return log(new AuthException(message, sqlState, code, cause));
    }

    public AuthException mapIoError(IOException cause, String message, String detail, boolean identity) {
        // The detail follows after one space; with both message and detail null the text is the
        // cause's toString alone.
        String text = (message == null ? String.valueOf(cause) : message) + (detail == null ? "" : " " + detail);
        return log(new AuthException(text, "08S01", 9900, cause));
    }

    public AuthException failure(Exception cause, String message) {
        // With a null cause only the message is kept; otherwise the cause's toString follows after
        // a colon.
        return log(new AuthException(cause == null ? message : message + ": " + cause, "HY000", 9902, cause));
    }

    /** The error a response with a failing status gives; the reason says what the service answered. */
    public AuthException responseError(CharsetUtils response, String reason) {
        int status = response.getStatusCode();
        // A 401 gets SQL state 28000 (invalid authorization) and any other status HY000; status
        // and reason fill {0} and {1}.
        return log(new AuthException(text(9903, new String[] { String.valueOf(status), reason }), status == 401 ? "28000" : "HY000", 9903));
    }
}
