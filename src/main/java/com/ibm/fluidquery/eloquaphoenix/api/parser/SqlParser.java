/*
 * Turns one SQL text into a filled SqlStatement by recursive descent. Tokens are scanned only when
 * a lookahead asks for them, and they are cached in a list. Three pieces of state are shared by
 * every method: pos is where scanning resumes in the text, next is the index of the first token
 * not yet consumed, and statement is filled in place as each clause is read. Conditions go through
 * or, and, not, predicate and operand, in that order, which makes OR bind loosest and comparisons
 * tightest. Each instance parses a single text, through parse.
 */
package com.ibm.fluidquery.eloquaphoenix.api.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.ibm.fluidquery.eloquaphoenix.api.io.SqlStatement;
import com.ibm.fluidquery.eloquaphoenix.sql.ColumnExpr;
import com.ibm.fluidquery.eloquaphoenix.sql.CompareExpr;
import com.ibm.fluidquery.eloquaphoenix.sql.Expr;
import com.ibm.fluidquery.eloquaphoenix.sql.FunctionDef;
import com.ibm.fluidquery.eloquaphoenix.sql.InExpr;
import com.ibm.fluidquery.eloquaphoenix.sql.LiteralExpr;
import com.ibm.fluidquery.eloquaphoenix.sql.LogicalExpr;
import com.ibm.fluidquery.eloquaphoenix.sql.NullTestExpr;
import com.ibm.fluidquery.eloquaphoenix.sql.ParamExpr;
import com.ibm.fluidquery.eloquaphoenix.sql.error.Errors;

/**
 * Parses one statement: SELECT, INSERT ... VALUES, UPDATE, DELETE or BULK (see SqlStatement).
 * Names may be "quoted"; strings are 'quoted' with '' for a quote; ? is a parameter.
 */
public class SqlParser {

    /** Words that are not taken as names unless quoted. */
    private static final Set<String> RESERVED = Set.of("SELECT", "FROM", "WHERE", "ORDER", "BY", "AND", "OR",
            "NOT", "IN", "IS", "LIKE", "NULL", "TRUE", "FALSE", "LIMIT", "TOP", "INTO", "VALUES", "SET");

    private final String sql;
    /**
     * Tokens scanned so far; a lookahead past the end appends more.
     */
    private final List<Token> tokens = new ArrayList<>();
    /**
     * Index into tokens of the next token not yet consumed; backtracking is never needed, so it
     * only moves forward.
     */
    private int next;
    /**
     * Character offset in sql where the next scan starts.
     */
    private int pos;
    private final SqlStatement statement = new SqlStatement();

    private SqlParser(String sql) {
        this.sql = sql;
    }

    public static SqlStatement parse(String sql) {
        return new SqlParser(sql).statement();
    }

    /** The token at index, scanning the text as far as needed (BULK options are never scanned). */
    private Token token(int index) {
        // Once the text is used up, scan keeps returning END tokens, so looking several tokens
        // past the end is harmless.
        while (tokens.size() <= index)
            tokens.add(scan());
        return tokens.get(index);
    }

    private Token scan() {
        int n = sql.length();
        while (pos < n && Character.isWhitespace(sql.charAt(pos)))
            ++pos;
        int start = pos;
        // END sits one past the last character in 1-based terms, so an error at the end reports
        // length + 1.
        if (pos >= n)
            return new Token(Token.END, "", n + 1);
        char ch = sql.charAt(pos++);
        if (Character.isLetter(ch) || ch == '_') {
            // A name may contain $ after its first character but cannot start with one.
            while (pos < n && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '_' || sql.charAt(pos) == '$'))
                ++pos;
            return new Token(Token.NAME, sql.substring(start, pos), start + 1);
        }
        // A leading '.' starts a number only when a digit follows, as in ".5"; otherwise it stays
        // a symbol, so schema.table still splits.
        if (Character.isDigit(ch) || ch == '.' && pos < n && Character.isDigit(sql.charAt(pos))) {
            while (pos < n && (Character.isDigit(sql.charAt(pos)) || sql.charAt(pos) == '.'))
                ++pos;
            // An exponent takes an optional sign and its digits, so "1.5e-3" is one NUMBER token.
            if (pos < n && (sql.charAt(pos) == 'e' || sql.charAt(pos) == 'E')) {
                ++pos;
                if (pos < n && (sql.charAt(pos) == '+' || sql.charAt(pos) == '-'))
                    ++pos;
                while (pos < n && Character.isDigit(sql.charAt(pos)))
                    ++pos;
            }
            return new Token(Token.NUMBER, sql.substring(start, pos), start + 1);
        }
        if (ch == '\'' || ch == '"') {
            StringBuilder text = new StringBuilder();
            while (true) {
                // A doubled quote stands for one quote character, so 'it''s' yields it's; with no
                // closing quote, the error points at the opening one.
                int close = sql.indexOf(ch, pos);
                if (close < 0)
                    throw error(start + 1, "the closing " + ch + " of the text started here");
                text.append(sql, pos, close);
                pos = close + 1;
                if (pos >= n || sql.charAt(pos) != ch)
                    break;
                text.append(ch);
                ++pos;
            }
            return new Token(ch == '"' ? Token.QUOTED : Token.STRING, text.toString(), start + 1);
        }
        // Only <>, <=, >= and != are two-character symbols; any other character becomes a
        // one-character SYMBOL.
        String two = sql.substring(start, Math.min(start + 2, n));
        if (two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("!="))
            ++pos;
        return new Token(Token.SYMBOL, sql.substring(start, pos), start + 1);
    }

    private RuntimeException error(int position, String expected) {
        return Errors.newException(4001, "at position " + position + ": expected " + expected);
    }

    /** Fails at the next token, which is not what was expected. */
    private RuntimeException expected(String what) {
        Token t = token(next);
        return error(t.position, what + " but found " + (t.kind == Token.END ? "the end of the statement" : "'" + t.text + "'"));
    }

    private boolean isWord(String word) {
        Token t = token(next);
        return t.kind == Token.NAME && t.text.equalsIgnoreCase(word);
    }

    private boolean isSymbol(String symbol) {
        Token t = token(next);
        return t.kind == Token.SYMBOL && t.text.equals(symbol);
    }

    /** Takes the keyword or symbol if it comes next. */
    private boolean accept(String text) {
        boolean found = isWord(text) || isSymbol(text);
        if (found)
            ++next;
        return found;
    }

    private void expect(String text) {
        if (!accept(text))
            throw expected(text);
    }

    private boolean isName() {
        Token t = token(next);
        // A quoted name is always a name, even when it matches a reserved word; unquoted words are
        // checked in upper case under the ROOT locale.
        return t.kind == Token.QUOTED || t.kind == Token.NAME && !RESERVED.contains(t.text.toUpperCase(Locale.ROOT));
    }

    private String name() {
        Token t = token(next);
        if (!isName())
            throw expected("a name");
        ++next;
        return t.text;
    }

    private long count() {
        Token t = token(next);
        // Only plain digits are accepted, so "1.5" fails here, and so does "-1", which scans as a
        // symbol followed by a number.
        if (t.kind != Token.NUMBER || !t.text.matches("\\d+"))
            throw expected("a row count");
        ++next;
        return Long.parseLong(t.text);
    }

    private SqlStatement statement() {
        statement.sql = sql;
        if (accept("SELECT"))
            select();
        else if (accept("INSERT")) {
            statement.kind = SqlStatement.INSERT;
            expect("INTO");
            table();
            if (accept("("))
                names();
            expect("VALUES");
            expect("(");
            // The number of values is not checked against the listed columns.
            do
                statement.values.add(operand());
            while (accept(","));
            expect(")");
        } else if (accept("UPDATE")) {
            statement.kind = SqlStatement.UPDATE;
            table();
            expect("SET");
            do {
                statement.columns.add(new ColumnExpr(name()));
                expect("=");
                statement.values.add(operand());
            } while (accept(","));
            where();
        } else if (accept("DELETE")) {
            statement.kind = SqlStatement.DELETE;
            expect("FROM");
            table();
            where();
        } else if (accept("BULK")) {
            statement.kind = SqlStatement.BULK;
            statement.operation = name().toUpperCase(Locale.ROOT);
            table();
            if (accept("("))
                names();
            // BULK options are the raw remaining text, starting at the next unconsumed token, and
            // this text is never tokenized. For "BULK insert t (a) batch=10" the operation is
            // INSERT and the options are "batch=10". At the end of the text the END position minus
            // 1 equals the length, which gives "". The return skips the end-of-statement check.
            statement.options = sql.substring(token(next).position - 1).trim();
            return statement;
        } else
            throw expected("SELECT, INSERT, UPDATE, DELETE or BULK");
        // One trailing semicolon is allowed; any other leftover token fails.
        accept(";");
        if (token(next).kind != Token.END)
            throw expected("the end of the statement");
        return statement;
    }

    private void select() {
        statement.kind = SqlStatement.SELECT;
        // If both TOP and LIMIT appear, LIMIT is read later and its value wins.
        if (accept("TOP"))
            statement.limit = count();
        if (!accept("*")) {
            // COUNT(*) is recognized by looking three tokens ahead. Any other COUNT(...) falls
            // through to operand and is parsed as a function call.
            if (isWord("COUNT") && token(next + 1).text.equals("(") && token(next + 2).text.equals("*")) {
                next += 3;
                expect(")");
                statement.countAll = true;
            } else
                do
                    statement.columns.add(operand());
                while (accept(","));
        }
        expect("FROM");
        table();
        where();
        if (accept("ORDER")) {
            expect("BY");
            do {
                statement.orderBy.add(operand());
                // descending stays parallel to orderBy, one flag for each key; a key with no
                // direction, or with ASC, gets false.
                boolean descending = accept("DESC");
                if (!descending)
                    accept("ASC");
                statement.descending.add(descending);
            } while (accept(","));
        }
        if (accept("LIMIT"))
            statement.limit = count();
    }

    private void table() {
        statement.table = name();
        // In a dotted name the first part becomes the schema and the second the table.
        if (accept(".")) {
            statement.schema = statement.table;
            statement.table = name();
        }
    }

    /** A parenthesized list of column names; the ( is already taken. */
    private void names() {
        do
            statement.columns.add(new ColumnExpr(name()));
        while (accept(","));
        expect(")");
    }

    private void where() {
        if (accept("WHERE"))
            statement.condition = or();
    }

    private Expr or() {
        Expr left = and();
        while (accept("OR"))
            left = new LogicalExpr(Expr.OR, left, and());
        return left;
    }

    private Expr and() {
        Expr left = not();
        while (accept("AND"))
            left = new LogicalExpr(Expr.AND, left, not());
        return left;
    }

    private Expr not() {
        return accept("NOT") ? new LogicalExpr(Expr.NOT, not()) : predicate();
    }

    private static final String[] COMPARISONS = { "=", ">=", ">", "<", "<=", "<>" };

    private Expr predicate() {
        Expr left = operand();
        // The operator's index in COMPARISONS is added to Expr.EQ, so the array order must match
        // the order of the comparison codes in Expr.
        for (int i = 0; i < COMPARISONS.length; ++i)
            if (accept(COMPARISONS[i]))
                return new CompareExpr(Expr.EQ + i, left, operand());
        // != is kept out of the array and maps to Expr.NE directly.
        if (accept("!="))
            return new CompareExpr(Expr.NE, left, operand());
        if (accept("IS")) {
            boolean not = accept("NOT");
            expect("NULL");
            return new NullTestExpr(not ? Expr.IS_NOT_NULL : Expr.IS_NULL, left);
        }
        // A NOT here belongs to LIKE or IN: "a NOT IN (1)" becomes NOT wrapped around the IN test.
        boolean not = accept("NOT");
        Expr test;
        if (accept("LIKE"))
            test = new CompareExpr(Expr.LIKE, left, operand());
        else if (accept("IN")) {
            List<Expr> list = new ArrayList<>();
            list.add(left);
            expect("(");
            do
                list.add(operand());
            while (accept(","));
            expect(")");
            // The first element is the tested value and the rest are the list, so "a IN (1, 2)"
            // gives [a, 1, 2].
            test = new InExpr(list.toArray(new Expr[0]));
        } else if (not)
            throw expected("LIKE or IN");
        else
            return left;
        return not ? new LogicalExpr(Expr.NOT, test) : test;
    }

    /** A value, ?, column, function call or parenthesized condition. */
    private Expr operand() {
        Token t = token(next);
        // Parameters are numbered from 0 in the order their ? appears across the whole statement.
        if (accept("?"))
            return new ParamExpr(statement.parameterCount++);
        // Inside parentheses a full condition is allowed, so "(a = 1 OR b = 2)" can be an operand.
        if (accept("(")) {
            Expr inner = or();
            expect(")");
            return inner;
        }
        // A leading minus is only allowed before a numeric literal; "-x" fails.
        boolean minus = accept("-");
        t = token(next);
        if (t.kind == Token.NUMBER) {
            ++next;
            String text = minus ? "-" + t.text : t.text;
            // The digit test runs on the text without the minus. Up to 18 digits always fits a
            // long; decimals, exponents and longer numbers become BigDecimal. For example, "42"
            // gives an Integer, "3000000000" a Long, and "1.5" a BigDecimal.
            if (!t.text.matches("\\d{1,18}"))
                return new LiteralExpr(new BigDecimal(text));
            long number = Long.parseLong(text);
            return (int) number == number ? new LiteralExpr((int) number) : new LiteralExpr(number);
        }
        if (minus)
            throw expected("a number");
        if (t.kind == Token.STRING) {
            ++next;
            return new LiteralExpr(t.text);
        }
        if (accept("NULL"))
            return new LiteralExpr(null);
        if (accept("TRUE"))
            return new LiteralExpr(Boolean.TRUE);
        if (accept("FALSE"))
            return new LiteralExpr(Boolean.FALSE);
        // A call needs an unquoted, unreserved name followed directly by "(". A quoted name
        // followed by "(" is not treated as a call.
        if (isName() && t.kind == Token.NAME && token(next + 1).kind == Token.SYMBOL && token(next + 1).text.equals("(")) {
            next += 2;
            List<Expr> args = new ArrayList<>();
            if (!accept(")")) {
                do
                    args.add(operand());
                while (accept(","));
                expect(")");
            }
            return FunctionDef.call(t.text, args.toArray(new Expr[0]));
        }
        if (!isName())
            throw expected("a value, a column or ?");
        String name = name();
        // a qualified column: the last part names it
        while (accept("."))
            name = name();
        return new ColumnExpr(name);
    }
}
