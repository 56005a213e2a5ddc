package com.ibm.fluidquery.jdbc.eloquabase;

import java.sql.SQLException;

/** The warnings of a bulk load, chained from the first. */
public class Warnings {

    private SQLException first;

    public void add(SQLException warning) {
        if (first == null)
            first = warning;
        else
            first.setNextException(warning);
    }

    public SQLException getException() {
        return first;
    }
}
