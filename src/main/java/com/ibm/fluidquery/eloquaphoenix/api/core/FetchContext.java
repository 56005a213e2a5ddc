/*
 * Holds, in public final fields set once, what rendering one page of a query needs: context,
 * query, an untyped statement and cursor, row offset, fetch size, page number, level and a
 * first-page flag.
 */
package com.ibm.fluidquery.eloquaphoenix.api.core;

import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrContext;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrQuery;

/**
 * The page a query is rendered for: its context and query, the row window and the fetch size.
 */
public class FetchContext {
    public final ZephyrContext context;
    public final Object statement;
    public final ZephyrQuery query;
    public final Object cursor;
    public final int offset;
    public final int fetchSize;
    public final int page;
    public final int level;
    public final boolean first;

    /**
     * Copies each argument as given; nothing is checked, so null or negative values reach the
     * fields unchanged.
     */
    public FetchContext(ZephyrContext context, Object statement, ZephyrQuery query, Object cursor, int offset, int fetchSize,
            int page, int level, boolean first) {
        this.context = context;
        this.statement = statement;
        this.query = query;
        this.cursor = cursor;
        this.offset = offset;
        this.fetchSize = fetchSize;
        this.page = page;
        this.level = level;
        this.first = first;
    }
}
