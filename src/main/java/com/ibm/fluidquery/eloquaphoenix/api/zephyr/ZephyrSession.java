/*
 * Runs the session-level work of a REST-backed data source: login and logout, table discovery,
 * reading rows, and single-row delete, update and insert. The constructor loads a ZephyrEngine by
 * reflection, and every other method hands part of its work to that engine. A read either lets the
 * engine supply the rows itself or builds a ZephyrFetch. The engine prepares the fetch, the
 * context runs an HTTP GET, and the rows are handed back on the request object. A write lets the
 * engine prepare a RowChange, and builds a URL from the table's paths when the engine gives none.
 */
package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import com.ibm.fluidquery.jdbc.eloqua.adapter.RowContext;
import com.ibm.fluidquery.eloquaphoenix.api.AbstractSession;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.DataRequest;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.Result;
import com.ibm.fluidquery.eloquaphoenix.api.TableQuery;
import com.ibm.fluidquery.eloquaphoenix.api.ZephyrSelectRequest;
import com.ibm.fluidquery.eloquaphoenix.api.core.CharsetUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;
import com.ibm.fluidquery.eloquaphoenix.api.core.RowChange;
import com.ibm.fluidquery.eloquaphoenix.api.core.CoreUtils;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.DriverRegistry;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.InsertableTable;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ZephyrDataType;

import java.util.ArrayList;
import java.util.logging.Level;

public class ZephyrSession extends AbstractSession {
	/**
	 * Session state
	 */
	private ZephyrEngine engine;
	private final ZephyrSettings settings;
	private final ConnectionOptions properties;
	private int pageSize;
	/**
	 * Set only after an engine login call returns, and cleared by logout, so the engine's logout
	 * runs only after a login has taken place.
	 */
	private boolean authenticated = false;

	/**
	 * Creates a session.
	 * 
	 * @param parent
	 *            the context
	 */
	public ZephyrSession(final Session parent) {
		super(parent);
		settings = (ZephyrSettings) parent.getExceptionFactory();
		properties = parent.getSessionOptions();
		// The engine class is resolved by the name in the connection settings and must have a
		// public constructor taking a connection, settings and property bag, in that order.
		try {
			engine = (ZephyrEngine) DriverRegistry.loadClass(((ZephyrConnection) parent.getConfig()).getEngineClassName())
					.getConstructor(ZephyrConnection.class, ZephyrSettings.class, ConnectionOptions.class)
					.newInstance(getConnection(), settings, properties);
		} catch (final Exception e) {
			// Without an engine the session cannot serve any call, so the failure is thrown.
			throw settings.failure(e, "The engine class could not be loaded");
		}
	}

	public int getPageSize() {
		return pageSize;
	}

	public ZephyrEngine getEngine() {
		return engine;
	}

	@Override
	public ZephyrConnection getConnection() {
		return (ZephyrConnection) super.getConnection();
	}

	public ZephyrSettings getSettings() {
		return settings;
	}

	@Override
	public void authenticate(final Session context) throws AuthException {
		if (getLogger().isLoggable(Level.CONFIG)) {
			engine.log(getLogger(), Level.CONFIG, getClass(), "authenticate", null);
		}
		// The flag changes only after the engine returns; an AuthException leaves it as it was.
		engine.authenticate(context);
		authenticated = true;
	}

	public void reauthenticate(final Session context) throws AuthException {
		if (getLogger().isLoggable(Level.CONFIG)) {
			engine.log(getLogger(), Level.CONFIG, getClass(), "reauthenticate", null);
		}
		engine.reauthenticate(context);
		authenticated = true;
	}

	@Override
	public void logout(final Session context) throws AuthException {
		// The flag is cleared before the engine is called, so a failing engine logout still leaves
		// the session logged out, and a second logout does not call the engine again.
		final boolean wasAuthenticated = authenticated;
		authenticated = false;
		// log the final events for the session
		if (getLogger().isLoggable(Level.CONFIG)) {
			engine.log(getLogger(), Level.CONFIG, getClass(), "logout", null);
		}
		if (wasAuthenticated) {
			engine.logout(context);
		}
	}

	public void getTables(final Session context, final TableMetadata query) throws AuthException {
		// The metadata query must be a TableQuery and the context a ZephyrContext, or the casts
		// fail.
		final TableQuery table = (TableQuery) query;
		if (getLogger().isLoggable(Level.CONFIG)) {
			engine.log(getLogger(), Level.CONFIG, getClass(), "getTables", null);
		}
		// The engine fills the table query first; the connection then applies its query settings
		// to the loaded tables.
		engine.loadTables(context, table);
		getConnection().applyQuery(engine, table, getLogger());
		// The subtract list is split on commas with no trimming. Each name is removed from the
		// loaded tables and the outcome is logged at FINE level, so "a,b" logs one line for a and
		// one for b.
		final String subtractTable = ((ZephyrContext) context).getSubtractTables();
		if (subtractTable != null) {
			for (final String tableName : subtractTable.split(",")) {
				final boolean deleted = table.removeTable(tableName) != null;
				if (getLogger().isLoggable(Level.FINE)) {
					engine.log(getLogger(), Level.FINE, getClass(), "getTables",
							"[subtracttable=" + tableName + "]" + (deleted ? "[operation=succeeded]" : "[operation=failed]"));
				}
			}
		}
	}

	@Override
	public Result select(final Session context, final DataRequest request) throws AuthException {
		final ZephyrSelectRequest req = (ZephyrSelectRequest) request;
		final ZephyrQuery query = (ZephyrQuery) req.getQuery();
		// Cases are tried in order. A table with no request paths is served by the engine. A
		// limited query on a table whose maximum row count is 0 yields no rows. A limited query on
		// a table with a select path but no filter value also yields no rows. Every other query
		// goes through a fetch.
		if (query.getTable().getPaths().length == 0) {
			// no request path: the engine supplies the rows itself
			final ArrayList<Object[]> rows = engine.fetchRows(context, query, settings, req);
			req.setRows(rows);
		} else if (req.getLimit() > 0 && query.getTable().getMaxRows() == 0) {
			req.setRows(null);
		} else if (req.getLimit() > 0 && query.getTable().getSelectPath() != null
				&& query.getFilterValue() == null) {
			req.setRows(null);
		} else {
			final ZephyrFetch fetch = new ZephyrFetch(engine, query, req);
			// On an AuthException, completeFetch is still called, with the exception, before it is
			// rethrown, so the engine can always finish its fetch bookkeeping.
			try {
				engine.prepareFetch(context, fetch);
				// A fetch that is empty after preparation has nothing to request, so no HTTP call
				// is made.
				if (fetch.isEmpty()) {
					req.setRows(null);
					return null;
				} else {
					context.execute(new HttpGet(fetch.getUri().toString()), RequestKind.SELECT, fetch, "SELECT");
					engine.completeFetch(context, fetch, null);
				}
			} catch (final AuthException e) {
				engine.completeFetch(context, fetch, e);
				throw e;
			}
			// Rows are handed over from offset 0 when the fetch is empty after the request,
			// otherwise from the fetch's own offset.
			if (fetch.isEmpty()) {
				req.setRows(fetch.getRows(), 0, fetch.getCount());
			} else {
				req.setRows(fetch.getRows(), fetch.getOffset(), fetch.getCount());
			}
		}
		// Select results travel on the request object, not in the return value.
		return null;
	}

	@Override
	public Result delete(final Session context, final DataRequest request) throws AuthException {
		final RowContext req = (RowContext) request;
		final ZephyrTable table = (ZephyrTable) req.entity;
		// Each write checks the table's own permission flag first and fails before the engine is
		// involved.
		if (!table.isDeletable()) {
			throw settings.createError("The table " + table.getName() + " is marked read-only.");
		}
		final ColumnMetadata[] columns = req.fields;
		final int colno = req.index;
		final Object[] values = req.values;
		final String path;
		// A path supplied by the engine wins. Otherwise the URL is the base URL, then the delete
		// path (or the table's last path), then the formatted key of column colno. For example,
		// base B, prefix /items and key 42 give B/items/42.
		final RowChange prep = engine.prepareDelete((ZephyrContext) context, table, columns, colno, values);
		if (prep != null && prep.getPath() != null) {
			path = prep.getPath();
		} else {
			String prefix = table.getDeletePath();
			if (prefix == null) {
				final ApiEndpoint[] paths = table.getPaths();
				prefix = paths[paths.length - 1].getPath();
			}
			final String collectionUrl = engine.getBaseUrl() + prefix;
			// A '{' left in the URL marks a template placeholder this code cannot fill, so the
			// request is refused.
			if (collectionUrl.indexOf('{') > -1) {
				throw settings.createError("The table " + table.getName() + " has no suitable delete path.");
			}
			// The key is formatted by the column's own data type before it becomes the last URL
			// segment.
			final ZephyrField field = (ZephyrField) columns[colno].getField();
			final String value = field.getDataType().formatValue(values[colno], field, context)
					.toString();
			path = collectionUrl + '/' + value;
		}
		// The delete sends no fetch object and uses the timeout from the current request options.
		context.execute(new HttpDelete(path), RequestKind.DELETE, null, "DELETE");
		return null;
	}

	@Override
	public Result update(final Session context, final DataRequest request) throws AuthException {
		final RowContext req = (RowContext) request;
		final ZephyrTable table = (ZephyrTable) req.entity;
		if (!table.isUpdatable()) {
			throw settings.createError("The table " + table.getName() + " is marked read-only.");
		}
		final ColumnMetadata[] columns = req.fields;
		final int colno = req.index;
		final Object[] values = req.values;
		// The engine must return a RowChange here, because its updated flag, path and body are all
		// read.
		final RowChange prep = engine.prepareUpdate((ZephyrContext) context, table, columns, colno, values);
		final ChangeResult rowResult = new ChangeResult();
		rowResult.updated = prep.isUpdated();
		String path = prep.getPath();
		if (path == null) {
			String prefix = table.getUpdatePath();
			if (prefix == null) {
				final ApiEndpoint[] paths = table.getPaths();
				prefix = paths[paths.length - 1].getPath();
			}
			final String collectionUrl = engine.getBaseUrl() + prefix;
			if (collectionUrl.indexOf('{') > -1) {
				throw settings.createError("The table " + table.getName() + " has no suitable update path.");
			}
			final ZephyrField field = (ZephyrField) columns[colno].getField();
			final String value = field.getDataType().formatValue(values[colno], field, context)
					.toString();
			path = collectionUrl + '/' + value;
		}
		// The connection decides between PATCH and PUT; either way the body is the engine's
		// prepared string, encoded in CoreUtils.DEFAULT_CHARSET.
		final boolean forPatch = getConnection().usePatchForUpdate();
		final HttpEntityEnclosingRequestBase patch;
		if (forPatch) {
			patch = new HttpPatch(path);
		} else {
			patch = new HttpPut(path);
		}
		patch.setEntity(new StringEntity(prep.getBody(), CoreUtils.DEFAULT_CHARSET));
		context.execute(patch, RequestKind.UPDATE, null, "UPDATE");
		// The result reports whether the engine marked the row as changed; executeBatch uses it to
		// decide on notification.
		return rowResult;
	}

	@Override
	public Result insert(final Session context, final DataRequest request) throws AuthException {
		final RowContext req = (RowContext) request;
		final ZephyrTable table = (ZephyrTable) req.entity;
		if (!table.isInsertable()) {
			throw settings.createError("The table " + table.getName() + " is marked read-only.");
		}
		final ColumnMetadata[] columns = req.fields;
		final int colno = req.index;
		final Object[] values = req.values;
		final InsertableTable iTable = (InsertableTable) table;
		// Unlike update and delete, the insert URL has no key segment; the same '{' placeholder
		// check still applies.
		final RowChange prep = engine.prepareInsert((ZephyrContext) context, iTable, columns, colno, values);
		final ChangeResult rowResult = new ChangeResult();
		rowResult.updated = prep.isUpdated();
		String path = prep.getPath();
		if (path == null) {
			String prefix = table.getInsertPath();
			if (prefix == null) {
				final ApiEndpoint[] paths = table.getPaths();
				prefix = paths[paths.length - 1].getPath();
			}
			path = engine.getBaseUrl() + prefix;
			if (path.indexOf('{') > -1) {
				throw settings.createError("The table " + table.getName() + " has no suitable insert path.");
			}
		}
		final boolean forPut = getConnection().usePutForInsert();
		final HttpEntityEnclosingRequestBase postput;
		if (forPut) {
			postput = new HttpPut(path);
		} else {
			postput = new HttpPost(path);
		}
		// A prepared HttpEntity is sent as it is; otherwise the body string is wrapped in a
		// StringEntity.
		final HttpEntity he = prep.getEntity();
		if (he == null) {
			postput.setEntity(new StringEntity(prep.getBody(), CoreUtils.DEFAULT_CHARSET));
		} else {
			postput.setEntity(he);
		}
		final CharsetUtils response = context.execute(postput, RequestKind.INSERT, null,
				"INSERT");
		final ZephyrField keyField = (ZephyrField) columns[colno].getField();
		final ZephyrDataType dataType = keyField.getDataType();
		// The new key is written back into the caller's values array at colno. It is the engine's
		// value if one was given, otherwise the response JSON field with the column's name, parsed
		// by the column's data type. For example, a response {"id":"17"} for an id column stores
		// the parsed 17.
		Object returnedValue = prep.getValue();
		if (returnedValue == null) {
			final String keyText = response.getJson().get(keyField.getName()).asText();
			returnedValue = dataType.parseValue(keyText, keyField, context);
		}
		values[colno] = returnedValue;
		return rowResult;
	}

	public Version getVersion(final Session context) throws AuthException {
		if (getLogger().isLoggable(Level.CONFIG)) {
			engine.log(getLogger(), Level.CONFIG, getClass(), "version", null);
		}
		return engine.getVersion(context);
	}
}
