package com.ibm.fluidquery.eloquaphoenix.api.parser;

/**
 * A word or symbol of SQL text, with its 1-based position in the text.
 */
public class Token {

    public static final int NAME = 1, QUOTED = 2, STRING = 3, NUMBER = 4, SYMBOL = 5, END = 6;

    public final int kind;
    public final String text;
    public final int position;

    public Token(int kind, String text, int position) {
        this.kind = kind;
        this.text = text;
        this.position = position;
    }

    public String getText() {
        return text;
    }
}
