/*
 * The abstract engine of a generic REST source: it keeps the connection it was built for and
 * answers the base URL from it, and every other method is left to a concrete engine. Those methods
 * cover the login lifecycle of a session, table loading and version lookup, reads through a
 * cursor, a row fetch or a paged ZephyrFetch, and the preparation of deletes, updates and inserts
 * as RowChange objects. Hooks around each HTTP request and response let the engine add to a
 * request, see a response and turn a failed reply into the AuthException to raise. Size estimates
 * and filter checks feed query planning.
 */
package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.TableQuery;
import com.ibm.fluidquery.eloquaphoenix.api.ZephyrSelectRequest;
import com.ibm.fluidquery.eloquaphoenix.api.core.CharsetUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseOutcome;
import com.ibm.fluidquery.eloquaphoenix.api.core.RowChange;
import com.ibm.fluidquery.eloquaphoenix.api.core.TraceLogger;
import com.ibm.fluidquery.eloquaphoenix.api.AbstractResultReader;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.InsertableTable;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableStatistics;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.eloquaphoenix.api.query.Query;
import com.ibm.fluidquery.eloquaphoenix.api.query.QueryNode;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * The source-specific part of a generic REST source, loaded by the class name its connection
 * gives: how it logs in, lists tables, reads and prepares writes. No engine is part of this
 * program; a concrete one implements these methods.
 */
public abstract class ZephyrEngine {
    /**
     * The only state the base class holds; getBaseUrl reads it on every call.
     */
    private final ZephyrConnection connection;

    /**
     * Only the connection is stored here.
     */
    public ZephyrEngine(ZephyrConnection connection, ZephyrSettings settings, ConnectionOptions properties) {
        this.connection = connection;
    }

    /**
     * Asked anew on each call, so it always gives the connection's current answer;
     * ZephyrQuery.render appends the table's select path (or its last path) to this value to form
     * the URL it reads.
     */
    public String getBaseUrl() {
        return connection.getBaseUrl();
    }

    /**
     * Takes the level, the class and the method a message comes from, so the engine decides how
     * and whether it is written.
     */
    public abstract void log(TraceLogger logger, Level level, Class<?> source, String method, String message);

    /**
     * The session's login; a failure is reported as an AuthException.
     */
    public abstract void authenticate(Session context) throws AuthException;

    public abstract void reauthenticate(Session context) throws AuthException;

    public abstract void logout(Session context) throws AuthException;

    public abstract void loadTables(Session context, TableQuery tables) throws AuthException;

    public abstract Version getVersion(Session context) throws AuthException;

    /**
     * A result reader over the rows of a query, built from both the parsed Query and its
     * ZephyrQuery.
     */
    public abstract AbstractResultReader createCursor(ZephyrContext context, Query query, ZephyrQuery q) throws AuthException;

    /**
     * The rows of a select request, each as an array of column values.
     */
    public abstract ArrayList<Object[]> fetchRows(Session context, ZephyrQuery query, ZephyrSettings settings, ZephyrSelectRequest request) throws AuthException;

    /** Sets the URI of the fetch, or leaves it unset when there is nothing to read. */
    public abstract void prepareFetch(Session context, ZephyrFetch fetch) throws AuthException;

    /**
     * Called with the fetch and an AuthException argument after the read, and may itself throw.
     */
    public abstract void completeFetch(Session context, ZephyrFetch fetch, AuthException error) throws AuthException;

    /**
     * The write methods take the column metadata, the index of the key column and the row's
     * values, and give the change to send; an insert takes an InsertableTable rather than a
     * ZephyrTable.
     */
    public abstract RowChange prepareDelete(ZephyrContext context, ZephyrTable table, ColumnMetadata[] columns, int keyIndex, Object[] values) throws AuthException;

    public abstract RowChange prepareUpdate(ZephyrContext context, ZephyrTable table, ColumnMetadata[] columns, int keyIndex, Object[] values) throws AuthException;

    public abstract RowChange prepareInsert(ZephyrContext context, InsertableTable table, ColumnMetadata[] columns, int keyIndex, Object[] values) throws AuthException;

    public abstract void onRequest(HttpRequestBase request, RequestKind kind) throws AuthException;

    public abstract void onResponse(CloseableHttpResponse response, RequestKind kind);

    /**
     * Returns the exception for the failed reply rather than throwing it, so the caller chooses
     * when to raise it.
     */
    public abstract AuthException onRequestError(RequestKind kind, ResponseOutcome outcome, CharsetUtils content, HttpRequestBase request, String uri, boolean identity);

    /**
     * Gets the URI, the cause and how long the request took.
     */
    public abstract void logFailure(String uri, Exception cause, long elapsed) throws AuthException;

    public abstract long estimateSize(ZephyrContext context, TableStatistics table);

    /**
     * One condition checked here; supportsFilters checks an array of them together.
     */
    public abstract boolean supportsFilter(ZephyrContext context, Query query, QueryNode condition);

    public abstract boolean supportsFilters(ZephyrContext context, Query query, QueryNode[] conditions);
}
