package com.ibm.fluidquery.eloquaphoenix.sql.navigator;

import com.ibm.fluidquery.eloquaphoenix.sql.SqlSession;

/** A navigator over the same rows that starts where the session's last kept position stands. */
public class ScrollableNavigator extends RowNavigator {

    public ScrollableNavigator(SqlSession session, RowNavigator navigator) {
        super(navigator.rows);
        position = (int) Math.min(session.getPosition(), rows.size() - 1);
    }
}
