/*
 * Checks WHERE evaluation: where parses a SELECT, binds its condition to a ConfigLoader holding
 * column names and parameters, loads one row and evaluates it, so each assertion is one condition
 * over one row. Results follow SQL three-valued logic, with null for unknown.
 */
package com.ibm.fluidquery.eloquaphoenix.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.ibm.fluidquery.eloquaphoenix.api.parser.SqlParser;
import com.ibm.fluidquery.eloquaphoenix.api.io.SqlStatement;

class ConditionTest {

    /** Parses a SELECT with the given WHERE and evaluates it over one row of (name, score, created). */
    static Object where(String condition, Object name, Object score, Object... parameters) {
        SqlStatement s = SqlParser.parse("SELECT * FROM Contacts WHERE " + condition);
        // The row's names are capitalized while the conditions say name and score, so column
        // lookup ignores case.
        ConfigLoader cl = new ConfigLoader(s.sql, List.of("Name", "Score", "Created"), parameters);
        s.condition.bind(cl, null);
        // created is fixed at 2024-03-01 10:00:00 for every call.
        cl.setRow(new Object[] { name, score, Timestamp.valueOf("2024-03-01 10:00:00") });
        return s.condition.getValue(cl);
    }

    @Test
    void threeValuedLogic() {
        assertEquals(true, where("name = 'Ann' AND score > 5", "Ann", 7));
        // A null name makes the equality unknown, but score > 5 is false with 3, and false AND
        // unknown is false.
        assertEquals(false, where("name = 'Ann' AND score > 5", null, 3));
        assertNull(where("name = 'Ann' AND score > 5", null, 7));
        assertEquals(true, where("name = 'Ann' OR score > 5", null, 7));
        // Unknown OR false stays unknown.
        assertNull(where("name = 'Ann' OR score > 5", null, 3));
        assertNull(where("NOT name = 'Ann'", null, 3));
        assertEquals(true, where("NOT (name = 'Bob' OR score >= 8)", "Ann", 7));
    }

    @Test
    void comparisonsAcrossKinds() {
        // A long 7 equals 7.0, and the text '7' compares as a number.
        assertEquals(true, where("score = 7.0 AND score <> 8 AND score <= '7'", "Ann", 7L));
        assertEquals(true, where("score < 7.5", "Ann", new BigDecimal("7.25")));
        // '2024-03-01' compares as midnight, before 10:00:00, and the second bound lies one second
        // after it.
        assertEquals(true, where("created > '2024-03-01' AND created < '2024-03-01 10:00:01'", "Ann", 1));
        assertEquals(true, where("name >= 'Al' AND name != 'al'", "Ann", 1));
        assertThrows(EloquaSqlException.class, () -> where("score = 'x'", "Ann", 7));
    }

    @Test
    void likeInAndNullTests() {
        assertEquals(true, where("name LIKE 'A_n%'", "Ann Lee", 1));
        // LIKE is case sensitive: 'a%' does not match Ann.
        assertEquals(false, where("name LIKE 'a%'", "Ann", 1));
        assertEquals(true, where("name NOT LIKE '%.%'", "Ann", 1));
        assertEquals(true, where("score IN (1, 7, NULL)", "Ann", 7));
        // No match plus a NULL in the list gives unknown instead of false.
        assertNull(where("score IN (1, NULL)", "Ann", 7));
        assertEquals(false, where("score NOT IN (7)", "Ann", 7));
        assertEquals(true, where("name IS NULL AND score IS NOT NULL", null, 7));
    }

    @Test
    void parametersAndUnknownColumns() {
        assertEquals(true, where("name = ? AND score IN (?, 9)", "Ann", 7, "Ann", 7));
        // The cast passes one null parameter instead of a null varargs array.
        assertNull(where("name = ?", "Ann", 7, (Object) null));
        EloquaSqlException e = assertThrows(EloquaSqlException.class, () -> where("nickname = 'x'", "Ann", 7));
        assertEquals("Unknown column: nickname", e.getMessage());
    }
}
