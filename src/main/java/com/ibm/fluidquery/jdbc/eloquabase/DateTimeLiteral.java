package com.ibm.fluidquery.jdbc.eloquabase;

/** A {t '...'}, {d '...'} or {ts '...'} escape: its type id (see BaseSqlDialect) and its text. */
public class DateTimeLiteral {
    private final int type;
    private final String text;

    public DateTimeLiteral(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public String getTimeString() {
        return text;
    }

    public String getDateString() {
        return text;
    }

    public String getTimestampString() {
        return text;
    }
}
