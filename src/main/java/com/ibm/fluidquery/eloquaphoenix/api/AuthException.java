package com.ibm.fluidquery.eloquaphoenix.api;

/**
 * An error of the REST layer, with its driver error code and SQL state. It is unchecked because
 * the session throws it from methods that declare nothing.
 */
public class AuthException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int errorCode;
    private final String state;

    public AuthException(String message, String state, int errorCode) {
        super(message);
        this.state = state;
        this.errorCode = errorCode;
    }

    public AuthException(String message, String state, int errorCode, Throwable cause) {
        super(message, cause);
        this.state = state;
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getState() {
        return state;
    }
}
