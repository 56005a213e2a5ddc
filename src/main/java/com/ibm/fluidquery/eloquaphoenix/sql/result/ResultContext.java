package com.ibm.fluidquery.eloquaphoenix.sql.result;

/** What a result is read within: the statement's row cap (0 for none). */
public class ResultContext {

    public final long maxRows;

    public ResultContext(long maxRows) {
        this.maxRows = maxRows;
    }
}
