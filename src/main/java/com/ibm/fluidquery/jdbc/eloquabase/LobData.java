package com.ibm.fluidquery.jdbc.eloquabase;

import java.sql.SQLException;

/** The content of a character LOB, held in memory. */
public class LobData {

    protected String text;

    public LobData(String text) {
        this.text = text;
    }

    public String getText() throws SQLException {
        return text;
    }

    /** Drops the content; a released LOB has none. */
    public void release() {
        text = null;
    }
}
