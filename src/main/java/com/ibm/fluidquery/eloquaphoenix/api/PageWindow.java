package com.ibm.fluidquery.eloquaphoenix.api;

/**
 * The rows of a query to read: the first row and how many.
 */
public class PageWindow {
    private final int offset;
    private final int limit;

    public PageWindow(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }
}
