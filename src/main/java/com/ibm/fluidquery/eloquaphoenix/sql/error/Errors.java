/*
 * Maps the SQL engine's numeric error codes to message texts and builds EloquaSqlException objects
 * from them, putting a detail in place of each {0}.
 */
package com.ibm.fluidquery.eloquaphoenix.sql.error;

import java.util.Map;

import com.ibm.fluidquery.eloquaphoenix.sql.EloquaSqlException;

/** The SQL engine's errors, by code. */
public class Errors {

    private static final Map<Integer, String> TEXTS = Map.of(
        4001, "Syntax error {0}",
        4002, "Unknown function or wrong number of arguments: {0}",
        4003, "Unknown column: {0}",
        4004, "The value cannot be converted: {0}",
        4005, "Unknown table: {0}",
        4006, "Only SELECT, INSERT, UPDATE and DELETE statements can be run: {0}",
        4605, "The function {0} returned no single value",
        4811, "A NULL argument was given to a function that does not take NULL",
        4812, "The function failed: {0}");

    /** The error as a value, for Result.of. */
    public static Object newError(int code) {
        // The detail is null, so {0} becomes the word null: code 4003 gives "Unknown column:
        // null".
        return newException(code, null);
    }

    public static RuntimeException newException(int code, String detail) {
        // The code must be a key of TEXTS, and texts without {0} stay unchanged.
        return new EloquaSqlException(code, TEXTS.get(code).replace("{0}", String.valueOf(detail)));
    }
}
