/*
 * Evaluates a binary comparison node. Both sides are read from the current frame. LIKE turns the
 * pattern into an anchored regular expression, and the other operators map one DataType.compare
 * result onto a Boolean.
 */
package com.ibm.fluidquery.eloquaphoenix.sql;

import java.util.regex.Pattern;

import com.ibm.fluidquery.eloquaphoenix.sql.types.DataType;

/**
 * left op right, op one of EQ, GE, GT, LT, LE, NE and LIKE (% any run of characters, _ any one
 * character). NULL on either side gives NULL.
 */
public class CompareExpr extends Expr {

    /**
     * describe indexes this array by opcode - EQ, so its order must follow the codes 21 to 27.
     */
    private static final String[] SYMBOLS = { "=", ">=", ">", "<", "<=", "<>", "LIKE" };

    public CompareExpr(int op, Expr left, Expr right) {
        super(op);
        arguments = new Expr[] { left, right };
        dataType = DataType.BOOLEAN;
    }

    @Override
    public Object getValue(ConfigLoader configLoader) {
        Object left = arguments[0].getValue(configLoader), right = arguments[1].getValue(configLoader);
        if (left == null || right == null)
            return null;
        if (opcode == LIKE)
            return like(left.toString(), right.toString());
        int c = DataType.compare(left, right);
        // The default branch serves NE, the only opcode left after LIKE and the five cases listed.
        switch (opcode) {
        case EQ: return c == 0;
        case GE: return c >= 0;
        case GT: return c > 0;
        case LT: return c < 0;
        case LE: return c <= 0;
        default: return c != 0;
        }
    }

    /**
     * Literal runs between wildcards are quoted, so regex characters in them match themselves. For
     * "ab%c_" the regex is \Qab\E.*\Qc\E., which matches "abXYcZ". DOTALL lets the wildcards cross
     * line breaks, and matches() requires the whole text to fit.
     */
    static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        int from = 0;
        for (int i = 0; i < pattern.length(); ++i) {
            char ch = pattern.charAt(i);
            if (ch == '%' || ch == '_') {
                if (i > from)
                    regex.append(Pattern.quote(pattern.substring(from, i)));
                regex.append(ch == '%' ? ".*" : ".");
                from = i + 1;
            }
        }
        if (from < pattern.length())
            regex.append(Pattern.quote(pattern.substring(from)));
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String describe() {
        return arguments[0].describe() + " " + SYMBOLS[opcode - EQ] + " " + arguments[1].describe();
    }
}
