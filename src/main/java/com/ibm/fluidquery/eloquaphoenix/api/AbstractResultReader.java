package com.ibm.fluidquery.eloquaphoenix.api;

import com.ibm.fluidquery.eloquaphoenix.api.core.CoreUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseStream;
import com.ibm.fluidquery.eloquaphoenix.api.query.Query;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrField;
import com.ibm.fluidquery.eloquaphoenix.sql.types.DataType;

/**
 * Reads the rows of one query, page by page: pages firstPage to lastPage are requested in turn
 * through the request a subclass builds for the current page.
 */
public abstract class AbstractResultReader {
    private final Query query;
    private final Session session;
    protected int firstPage;
    protected int lastPage;
    private int currentPage = -1;
    private ResponseStream stream;

    public AbstractResultReader(Query query, Session session) {
        this.query = query;
        this.session = session;
    }

    public Query getQuery() {
        return query;
    }

    /** Moves to the next row; false when there is none. */
    public abstract boolean next() throws AuthException;

    /** The value of the current row's column at that index. */
    public abstract Object getValue(int columnIndex) throws AuthException;

    /** The value of an aggregate the source answers itself (COUNT). */
    public abstract Object getTotalCount(int columnIndex, DataType resultType) throws AuthException;

    /** The request for the current page. */
    protected abstract ResponseStream createRequest() throws AuthException;

    protected boolean isBulk() {
        return false;
    }

    protected boolean isPaged() {
        return false;
    }

    /** The field of the query's column at that index. */
    public Object getColumn(int index) {
        return query.getColumn(index).getField();
    }

    /** The type of the query's column at that index. */
    protected Object getColumnType(Session session, int index) {
        return ((ZephyrField) getColumn(index)).getDataType();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /** The index of the last page to read. */
    public int exportCount() {
        return lastPage;
    }

    /** Ends the read at that page, e.g. at the last page of the rows a bulk export holds. */
    public void seekExport(int page) {
        lastPage = page;
    }

    /** Starts the pages over for a bulk reader's next export, whose row count then sets the last page. */
    protected void restartPages() {
        currentPage = -1;
        lastPage = Integer.MAX_VALUE;
    }

    /** Opens the next page; null past the last page. */
    protected ResponseStream getStream() throws AuthException {
        currentPage = currentPage < firstPage ? firstPage : currentPage + 1;
        if (currentPage > lastPage)
            return null;
        stream = createRequest().open();
        return stream;
    }

    public void close() throws AuthException {
        if (stream != null)
            CoreUtils.closeQuietly(stream.getContent());
    }
}
