package com.ibm.fluidquery.eloquaphoenix.sql.result;

import java.util.Collection;

/**
 * What a call gives: an error (a RuntimeException), a collection of values, or one value.
 */
public class Result {

    public Object rawValue;

    public static Result of(Object value) {
        Result result = new Result();
        result.rawValue = value;
        return result;
    }

    public boolean isError() {
        return rawValue instanceof RuntimeException;
    }

    public RuntimeException getError() {
        return (RuntimeException) rawValue;
    }

    public boolean isCollection() {
        return rawValue instanceof Collection;
    }

    public boolean hasSingleValue() {
        return !isError() && !isCollection();
    }

    public Object getSingleValue() {
        return rawValue;
    }
}
