/*
 * Serves as the per-connection context for the REST source. It routes queries, metadata lookups,
 * request hooks and batched writes to the ZephyrSession and its engine. Most operations need an
 * attached session, since the engine is reached through it; the request and response hooks skip
 * the engine when none is present. Query properties and connection settings are combined here into
 * fetch sizes, default query options and the list of tables to subtract.
 */
package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.ibm.fluidquery.jdbc.eloqua.adapter.RowContext;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.ExceptionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.PageWindow;
import com.ibm.fluidquery.eloquaphoenix.api.TableQuery;
import com.ibm.fluidquery.eloquaphoenix.api.core.CharsetUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.FetchContext;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseOutcome;
import com.ibm.fluidquery.eloquaphoenix.api.core.StringUtils;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.io.BatchError;
import com.ibm.fluidquery.eloquaphoenix.api.io.BatchRequest;
import com.ibm.fluidquery.eloquaphoenix.api.io.ExecutionContext;
import com.ibm.fluidquery.eloquaphoenix.api.AbstractResultReader;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.DriverRegistry;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableStatistics;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.eloquaphoenix.api.query.Query;
import com.ibm.fluidquery.eloquaphoenix.api.query.QueryNode;
import com.ibm.fluidquery.eloquautil.ResourceHolder;

import java.io.InputStream;
import java.util.Map;

public class ZephyrContext extends Session {
	private static String revision = "$Revision: #2 $";
	final static byte[] resourceBytes = ResourceHolder.resourceBytes;

	private Map<String, ZephyrTable> tables = null;

	public ZephyrContext(final DriverBase connection, final ExecutionContext executionContext, final ConnectionOptions props,
			final ConnectionOptions connectionProperties, final DriverRegistry driverRegistry) {
		super(connection, executionContext, props, connectionProperties, driverRegistry);
	}

	@Override
	public ZephyrSession getDelegate() {
		return (ZephyrSession) delegate;
	}

	@Override
	public ExceptionFactory createExceptionFactory() {
		return new ZephyrSettings(connection.getBaseUrl(), getTracer());
	}

	@Override
	public void connect() throws AuthException {
	}

	@Override
	public void disconnect() throws AuthException {
	}

	public ZephyrSettings getSettings() {
		return (ZephyrSettings) getExceptionFactory();
	}

	public ZephyrEngine getEngine() {
		// Returns null while no session is attached, which is why the hooks below test for null.
		return delegate == null ? null : getDelegate().getEngine();
	}

	public Version getVersion() throws AuthException {
		return getDelegate().getVersion(this);
	}

	/**
	 * Connection defaults are taken first; entries of the defaultqueryoptions query property then
	 * replace any with the same key.
	 */
	public Map<String, String> getDefaultQueryOptions() {
		final Map<String, String> options = ((ZephyrConnection) connection).getDefaultOptions();
		if (getSessionOptions().get("defaultqueryoptions") != null) {
			options.putAll(getSessionOptions().get("defaultqueryoptions"));
		}
		return options;
	}

	public int getFetchSize() {
		return resolveFetchSize(false);
	}

	/**
	 * A connection maximum below 1 falls back to 2000, and a wsfetchsize of 0 means use that
	 * maximum. With maximum 0 and wsfetchsize 0 the result is 2000; with wsfetchsize 500 it is
	 * 500. Only in wsMode is the size range-checked against 0..max; getFetchSize passes false, so
	 * a non-zero property value is returned unchecked.
	 */
	private final int resolveFetchSize(final boolean wsMode) throws AuthException {
		int max = ((ZephyrConnection) connection).getMaxFetchSize();
		if (max < 1) {
			max = 2000;
		}
		final int size = getSessionOptions().getInteger("wsfetchsize");
		if (wsMode) {
			if (size < 0 || size > max) {
				throw getExceptionFactory().createRangeError("wsfetchsize", 0, max);
			}
		}
		if (size == 0) {
			return max;
		} else {
			return size;
		}
	}

	/**
	 * A blank subtracttables property counts as unset. When showinternaltables is true, the
	 * connection's internal tables are appended unless TextUtils.indexOf finds them in the
	 * comma-separated list. For example, "a,b" with internal tables "c" gives "a,b,c".
	 */
	private final String buildSubtractTables() {
		String subtract = getSessionOptions().getString("subtracttables");
		if (subtract != null && subtract.trim().length() == 0) {
			subtract = null;
		}
		final String table = ((ZephyrConnection) connection).getInternalTables();
		if (getSessionOptions().getBoolean("showinternaltables") && table != null) {
			if (subtract == null) {
				subtract = table;
			} else if (StringUtils.indexOf(subtract, table, ',') == -1) {
				subtract += ',' + table;
			}
		}
		return subtract;
	}

	public String getSubtractTables() {
		return buildSubtractTables();
	}

	@Override
	public AbstractResultReader createReader(final Query query, final long offset, final boolean metadata) throws AuthException {
		// Cursors are built by the session's engine, so opening one without a session fails with
		// error 9506.
		if (delegate == null) {
			throw getExceptionFactory().fromCode(9506);
		}
		final ZephyrQuery q = new ZephyrQuery(query, this, getSettings());
		final ZephyrEngine engine = getEngine();
		return engine.createCursor(this, query, q);
	}

	public ZephyrStatement createStatement() {
		return new ZephyrStatement();
	}

	public boolean supportsQuery(final Query query) throws AuthException {
		return true;
	}

	@Override
	public String toNativeQuery(final Query query) throws AuthException {
		// Produces the request URI the query would use, without running it, passing the current
		// fetch size to the fetch context.
		final ZephyrQuery q = new ZephyrQuery(query, this, getSettings());
		final Object uri = q.render(null, new FetchContext(this, null, q, null, 0, getFetchSize(), 0, 0, true));
		return uri.toString();
	}

	@Override
	public final void beforeRequest(final HttpRequestBase method, final RequestKind kind)
			throws AuthException {
		if (getEngine() != null) {
			getEngine().onRequest(method, kind) ;
		}
	}

	@Override
	public final void afterResponse(final CloseableHttpResponse response, final RequestKind kind) {
		if (getEngine() != null) {
			getEngine().onResponse(response, kind);
		}
	}

	@Override
	public AuthException describeFailure(final RequestKind kind, final ResponseOutcome outcome, final CharsetUtils content, final HttpRequestBase method, final String uri,
			final boolean identity) {
		// The engine gets the first chance to turn a failed response into an exception; the base
		// Session handles it when no engine is attached.
		if (getEngine() != null) {
			return getEngine().onRequestError(kind, outcome, content, method, uri, identity);
		} else {
			return super.describeFailure(kind, outcome, content, method, uri, identity);
		}
	}

	@Override
	public void checkFailure(final String uri, final Exception exception, final long elapsedTime) throws AuthException {
		// Engine logging is in addition to the base implementation, which always runs afterwards.
		if (getEngine() != null) {
			getEngine().logFailure(uri, exception, elapsedTime);
		}
		super.checkFailure(uri, exception, elapsedTime);
	}

	@Override
	public int executeBatch(final BatchRequest batch) throws AuthException {
		// One RowContext is reused for every row, built with the table, the columns and the
		// first key index; only its values change per row. Operation 1 inserts, 2 deletes and 3
		// updates; any other code fails every row with error 9073. A failed row is recorded as a
		// BatchError with its position and does not stop the batch. The return value counts only
		// rows that succeeded, so 5 rows with one failure return 4.
		int rows = 0, rowCount = batch.rows.length ;
		final ZephyrTable table = (ZephyrTable) batch.table.getEntity();
		final RowContext rowContext = new RowContext(table, batch.columns, batch.indexes[0],
				null) ;
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			try {
				// The row array itself is passed along, so an insert writes the new key back into
				// batch.rows.
				rowContext.values = batch.rows[rowIndex];
				if (batch.operation == 2) {
					deleteRow(rowContext);
				} else if (batch.operation == 1) {
					if (insertRow(rowContext)) {
						notifyChange(rowContext) ;
					}
				} else if (batch.operation == 3) {
					if (updateRow(rowContext)) {
						notifyChange(rowContext) ;
					}
				} else {
					throw getExceptionFactory().fromCode(9073);
				}
				rows += 1;
			} catch (final AuthException e) {
				final BatchError status = new BatchError(batch.getStatement(), rowIndex) ;
				status.setCode(e.getErrorCode());
				status.setMessage(e.getMessage());
				status.setState(e.getState());
				batch.addError(status);
			}
		}
		return rows;
	}

	private final void notifyChange(final RowContext row) throws AuthException {
	}

	private final void deleteRow(final RowContext op) throws AuthException {
		delegate.delete(this, op);
	}

	private final boolean insertRow(final RowContext row) throws AuthException {
		final ChangeResult result = (ChangeResult) delegate.insert(this, row);
		return result.updated;
	}

	private final boolean updateRow(final RowContext row) throws AuthException {
		final ChangeResult result = (ChangeResult) delegate.update(this, row);
		return result.updated;
	}

	public String getVersionString() {
		final ZephyrInfo info = ((ZephyrConnection) connection).getInfo();
		return info.getVersionText();
	}

	public InputStream getStream(final long seq, final String columnId) throws AuthException {
		return null;
	}

	public void loadTables(final TableQuery query) throws AuthException {
		// Table metadata is requested from the session only while the tables map is null.
		if (tables == null) {
			getDelegate().getTables(this, query);
		}
	}

	public long estimateSize(final TableStatistics table) {
		// Size estimates and filter support are decided entirely by the engine.
		final ZephyrEngine engine = getEngine();
		return engine.estimateSize(this, table);
	}

	@Override
	public boolean canPushDown(final Query query, final QueryNode expression) {
		final ZephyrEngine engine = getEngine();
		return engine.supportsFilter(this, query, expression);
	}

	@Override
	public boolean canPush(final Query query, final QueryNode[] expressions) {
		final ZephyrEngine engine = getEngine();
		return engine.supportsFilters(this, query, expressions);
	}

	public int getRowLimit(final Query query) {
		final PageWindow options = query.getPaging();
		// A query without options counts as unlimited and gets Integer.MAX_VALUE.
		if (options == null) {
			return Integer.MAX_VALUE;
		}
		return options.getLimit();
	}
}
