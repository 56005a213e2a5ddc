/*
 * Checks SqlParser.parse on each statement form it accepts and on the messages of its syntax
 * errors. Each test parses text and inspects fields of the returned SqlStatement: kind, schema and
 * table, column and value lists, the condition tree, ordering, limit and parameter count. Lists
 * and conditions are compared through their describe() text, and the error test compares whole
 * messages, including the 1-based position of the problem.
 */
package com.ibm.fluidquery.eloquaphoenix.api.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.ibm.fluidquery.eloquaphoenix.api.io.SqlStatement;
import com.ibm.fluidquery.eloquaphoenix.sql.EloquaSqlException;
import com.ibm.fluidquery.eloquaphoenix.sql.Expr;
import com.ibm.fluidquery.eloquaphoenix.sql.LiteralExpr;

class SqlParserTest {

    /**
     * Joins the describe() text of each expression with ", " so a whole list compares as one
     * string; an empty list gives "".
     */
    static String texts(List<Expr> exprs) {
        return exprs.stream().map(Expr::describe).collect(Collectors.joining(", "));
    }

    @Test
    void selectForms() {
        // The quoted identifier keeps its space, and the trailing semicolon is accepted.
        SqlStatement s = SqlParser.parse("select Id, \"Email Address\" from Contacts where Id > ? and (Name like 'A%' "
                + "or Status in ('a', 'b')) order by Name desc, Id limit 10;");
        assertEquals(SqlStatement.SELECT, s.kind);
        assertEquals("Contacts", s.table);
        assertEquals("Id, Email Address", texts(s.columns));
        // describe() upper-cases keywords and wraps AND and OR groups in parentheses, which shows
        // the grouping the parser built.
        assertEquals("(Id > ? AND (Name LIKE 'A%' OR Status IN ('a', 'b')))", s.condition.describe());
        // The first argument of the top AND is the Id > ? comparison.
        assertEquals(Expr.GT, s.condition.arguments[0].opcode);
        assertEquals("Name, Id", texts(s.orderBy));
        // There is one flag per ORDER BY item: Name DESC gives true, and Id with no direction
        // gives false.
        assertEquals(List.of(true, false), s.descending);
        assertEquals(10, s.limit);
        assertEquals(1, s.parameterCount);

        // TOP 1 sets the same limit as LIMIT 1, and the schema-qualified name is split at the dot.
        s = SqlParser.parse("SELECT TOP 1 * FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS ORDER BY SEQUENCE DESC");
        assertEquals("INFORMATION_SCHEMA", s.schema);
        assertEquals("SYSTEM_REST_EVENTS", s.table);
        // SELECT * leaves the column list empty.
        assertTrue(s.columns.isEmpty());
        assertEquals(1, s.limit);
        assertNull(s.condition);

        s = SqlParser.parse("SELECT COUNT(*) FROM Accounts WHERE NOT Name IS NULL AND Score <= -2.5");
        assertTrue(s.countAll);
        // NOT binds tighter than AND, and the negative decimal literal keeps its sign.
        assertEquals("(NOT (Name IS NULL) AND Score <= -2.5)", s.condition.describe());
    }

    @Test
    void changeForms() {
        SqlStatement s = SqlParser.parse("INSERT INTO Contacts (Email, Score) VALUES (?, 3)");
        assertEquals(SqlStatement.INSERT, s.kind);
        assertEquals("Email, Score", texts(s.columns));
        assertEquals("?, 3", texts(s.values));

        s = SqlParser.parse("UPDATE Contacts SET Email = 'a@b.c', Active = TRUE WHERE Id = ?");
        assertEquals(SqlStatement.UPDATE, s.kind);
        assertEquals("Email, Active", texts(s.columns));
        assertEquals("'a@b.c', TRUE", texts(s.values));
        assertEquals("Id = ?", s.condition.describe());

        s = SqlParser.parse("DELETE FROM Contacts WHERE Id IN (?, ?)");
        assertEquals(SqlStatement.DELETE, s.kind);
        assertEquals(2, s.parameterCount);
        assertEquals("Id IN (?, ?)", s.condition.describe());
        // A doubled quote inside a literal yields one quote in the value; arguments[1] is the
        // right side of the =.
        assertEquals("it's", ((LiteralExpr) SqlParser.parse("DELETE FROM t WHERE x = 'it''s'").condition.arguments[1]).value);

        // Everything after the column list is kept as raw option text, even a semicolon and an
        // unmatched quote.
        s = SqlParser.parse("BULK INSERT CustomObject_1 (Name, Amount) log={C:\\tmp}; it's");
        assertEquals(SqlStatement.BULK, s.kind);
        assertEquals("INSERT", s.operation);
        assertEquals("CustomObject_1", s.table);
        assertEquals("Name, Amount", texts(s.columns));
        assertEquals("log={C:\\tmp}; it's", s.options);
    }

    @Test
    void syntaxErrorsTellWhereAndWhat() {
        // "SELECT Id, Name " is 16 characters long, so Contacts starts at position 17.
        assertEquals("Syntax error at position 17: expected FROM but found 'Contacts'",
                assertThrows(EloquaSqlException.class, () -> SqlParser.parse("SELECT Id, Name Contacts")).getMessage());
        // The statement is 32 characters long, so the end of the statement is reported at 33, one
        // past the last character.
        assertEquals("Syntax error at position 33: expected a value, a column or ? but found the end of the statement",
                assertThrows(EloquaSqlException.class, () -> SqlParser.parse("SELECT * FROM Contacts WHERE a =")).getMessage());
        // The position is that of the opening quote, at 32, not the end of the text.
        assertEquals("Syntax error at position 32: expected the closing ' of the text started here",
                assertThrows(EloquaSqlException.class, () -> SqlParser.parse("SELECT * FROM Contacts WHERE a='x")).getMessage());
        // FROM starts at position 11, right after "SELECT a, ", where a column was expected.
        assertEquals("Syntax error at position 11: expected a value, a column or ? but found 'FROM'",
                assertThrows(EloquaSqlException.class, () -> SqlParser.parse("SELECT a, FROM t")).getMessage());
    }
}
