/*
 * A single-page read of a REST query, whose paging comes from the request's limit; the engine sets
 * the URI, and the rows arrive through ResultState.
 */
package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.PageCursor;
import com.ibm.fluidquery.eloquaphoenix.api.ZephyrSelectRequest;

import java.net.URI;

/**
 * One page read of a generic REST query: the engine sets its URI (none means nothing to read) and
 * the response fills its rows.
 */
public class ZephyrFetch extends ResultState {
    private URI uri;

    /**
     * The cursor covers one window from 0 to the limit: a limit of 100 gives size 100, start 0 and
     * end 100, and it ignores level changes.
     */
    public ZephyrFetch(ZephyrEngine engine, ZephyrQuery query, final ZephyrSelectRequest req) throws AuthException {
        super(query.getTable().getRowSpec().requestSpec(), query.getTable().getRowSpec(), new PageCursor() {
            public int size() {
                return req.getLimit();
            }

            public int start() {
                return 0;
            }

            public int end() {
                return req.getLimit();
            }

            public void enterLevel(int level) {
            }

            public void leaveLevel() {
            }
        });
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }

    /**
     * True until the engine sets a URI, which marks a fetch with nothing to read.
     */
    public boolean isEmpty() {
        return uri == null;
    }

    /**
     * 0 while no rows have been filled.
     */
    public int getCount() {
        return getRows() == null ? 0 : getRows().size();
    }
}
