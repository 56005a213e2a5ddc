package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.core.FetchContext;
import com.ibm.fluidquery.eloquaphoenix.api.query.Query;

/**
 * A query on one REST table, rendered as the URL it is read from.
 */
public class ZephyrQuery {
    private final Query query;
    private final ZephyrContext context;

    public ZephyrQuery(Query query, ZephyrContext context, ZephyrSettings settings) {
        this.query = query;
        this.context = context;
    }

    public ZephyrTable getTable() {
        return (ZephyrTable) query.getTable().getEntity();
    }

    /** The key value a select path needs; the generic query pushes none. */
    public Object getFilterValue() {
        return null;
    }

    /** The base URL and the table's select path, or else its last path. */
    public Object render(Object statement, FetchContext fetch) {
        String path = getTable().getSelectPath();
        if (path == null) {
            ApiEndpoint[] paths = getTable().getPaths();
            path = paths[paths.length - 1].getPath();
        }
        return context.getEngine().getBaseUrl() + path;
    }
}
