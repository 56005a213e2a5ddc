/*
 * Checks function calls in SELECT items and WHERE conditions: select parses the items, then binds
 * and evaluates each over one row of first and last. The tests cover results, null handling,
 * describe, and the errors for unknown functions, wrong argument counts and failing calls.
 */
package com.ibm.fluidquery.eloquaphoenix.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.ibm.fluidquery.eloquaphoenix.api.parser.SqlParser;
import com.ibm.fluidquery.eloquaphoenix.api.io.SqlStatement;

class FunctionCallExprTest {

    /** The values of a SELECT's items over one row of (first, last). */
    static Object[] select(String items, Object first, Object last) {
        SqlStatement s = SqlParser.parse("SELECT " + items + " FROM Contacts");
        ConfigLoader cl = new ConfigLoader(s.sql, List.of("First", "Last"), new Object[0]);
        cl.setRow(new Object[] { first, last });
        Object[] values = new Object[s.columns.size()];
        for (int i = 0; i < values.length; ++i) {
            // Each item is bound to the loader before its value is read.
            s.columns.get(i).bind(cl, null);
            values[i] = s.columns.get(i).getValue(cl);
        }
        return values;
    }

    @Test
    void callsThroughFunctionCallExpr() {
        Object[] v = select("UPPER(first), lower(Last), SUBSTRING(first, 2, 3), substring(first, 4), "
                + "COALESCE(last, first, 'x'), COALESCE(last, NULL)", "Annabel", null);
        // SUBSTRING counts from 1, so start 2 length 3 of Annabel is nna, and with no length it
        // runs to the end; COALESCE gives its first non-null argument, or null when all are null.
        assertArrayEquals(new Object[] { "ANNABEL", null, "nna", "abel", "Annabel", null }, v);
        // Start 0 lies one place before the first character, so length 3 covers positions 0 to 2
        // and only a and b remain.
        assertEquals("ab", select("SUBSTRING(first, 0, 3)", "abc", null)[0]);
    }

    @Test
    void functionsInConditionsAndErrors() {
        assertEquals(true, ConditionTest.where("UPPER(name) = 'ANN' AND COALESCE(score, 0) = 0", "ann", null));
        FunctionCallExpr call = (FunctionCallExpr) SqlParser.parse("SELECT upper(first) FROM t").columns.get(0);
        // describe spells the function name in upper case though the SQL wrote it in lower case.
        assertEquals("UPPER(first)", call.describe());
        ConfigLoader cl = new ConfigLoader("SELECT upper(first) FROM t", List.of("First"), new Object[0]);
        call.bind(cl, null);
        cl.setRow(new Object[] { null });
        // UPPER of null is null, so the truth of the call is unknown.
        assertNull(call.evaluateTrue(cl, null));
        // An unknown function fails already at parse time, as an EloquaSqlException.
        assertInstanceOf(EloquaSqlException.class,
                assertThrows(RuntimeException.class, () -> SqlParser.parse("SELECT NOSUCH(first) FROM t")));
        EloquaSqlException e = assertThrows(EloquaSqlException.class, () -> select("UPPER(first, last)", "a", "b"));
        assertTrue(e.getMessage().contains("UPPER with 2 arguments"), e.getMessage());
        e = assertThrows(EloquaSqlException.class, () -> select("SUBSTRING(first, 1, -1)", "abc", null));
        assertTrue(e.getMessage().startsWith("The function failed: substring"), e.getMessage());
    }
}
