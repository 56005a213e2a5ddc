package com.ibm.fluidquery.jdbc.eloquabase;

/** Access to one column of a result, by its index. */
public class EloquaColumnAccessor {

    protected int index;

    public EloquaColumnAccessor(int index) {
        this.index = index;
    }
}
