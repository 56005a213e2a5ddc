/*
 * Acts as the remote session for one connection. It picks a reader for each query: either a paged
 * JSON reader at the depth the columns need, or a bulk reader. Batch insert, update and delete
 * rows go to the delegate adapter one row at a time, and each failure is recorded per row.
 * Outgoing HTTP requests get JSON headers. Filter pushdown is checked by FilterTextBuilder for
 * activity and custom-object tables and by SearchQueryBuilder for all others. connect and
 * disconnect do nothing.
 */
package com.ibm.fluidquery.jdbc.eloqua.adapter;

import org.apache.http.client.methods.HttpRequestBase;
import com.ibm.fluidquery.eloquaphoenix.api.AbstractResultReader;
import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.ExceptionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.PageWindow;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;
import com.ibm.fluidquery.eloquaphoenix.api.core.StringUtils;
import com.ibm.fluidquery.eloquaphoenix.api.io.BatchRequest;
import com.ibm.fluidquery.eloquaphoenix.api.io.BatchError;
import com.ibm.fluidquery.eloquaphoenix.api.io.ExecutionContext;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.DriverRegistry;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.eloquaphoenix.api.query.OperatorNode;
import com.ibm.fluidquery.eloquaphoenix.api.query.Query;
import com.ibm.fluidquery.eloquaphoenix.api.query.QueryNode;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrSettings;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrField;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrTable;

import java.util.TimeZone;

public class EloquaTable extends Session {
	/**
	 * Reference zone for getZoneOffset; the zone ID carries daylight-saving rules, so the offset
	 * changes with the date.
	 */
	private static final TimeZone easternTimeZone = TimeZone.getTimeZone("EST5EDT");
	public static final String CUSTOM_OBJECT_KEY = "isCustomObject";

	public EloquaTable(DriverBase driver, ExecutionContext transport, ConnectionOptions opts, ConnectionOptions urls, DriverRegistry registry) {
		super(driver, transport, opts, urls, registry);
	}

	/**
	 * Milliseconds between the JVM default zone and this zone at the given instant. Example:
	 * default UTC in winter gives 0 - (-18000000) = 18000000. SearchQueryBuilder subtracts it
	 * before formatting in the default zone, so the text shows this zone's wall-clock time.
	 */
	final int getZoneOffset(long timestamp) {
		return TimeZone.getDefault().getOffset(timestamp) - easternTimeZone.getOffset(timestamp);
	}

	@Override
	public void connect() throws AuthException {
	}

	@Override
	public void disconnect() throws AuthException {
	}

	/**
	 * getExceptionFactory's cast to ZephyrSettings relies on the factory being the one built here.
	 */
	@Override
	public ExceptionFactory createExceptionFactory() {
		return new ZephyrSettings(connection.getBaseUrl(), getTracer());
	}

	@Override
	public ZephyrSettings getExceptionFactory() {
		return (ZephyrSettings)super.getExceptionFactory();
	}

	/**
	 * executeBatch and SearchQueryBuilder reach insert, update, delete and URL resolution through
	 * this cast.
	 */
	@Override
	public EloquaTableAdapter getDelegate() {
		return (EloquaTableAdapter)delegate;
	}
	
	@Override
	public AbstractResultReader createReader(Query query, long startTimeMillis, boolean isAggregate) throws AuthException {
		// Without a paging window the reader starts at row 0 with no row limit.
		int offset = 0, limit = Integer.MAX_VALUE;
		PageWindow pager = query.getPaging();
		if (null != pager) {
			offset = pager.getOffset();
			limit = pager.getLimit();
		}		
		// depth starts at 'm', the shallowest paged level, and only ever widens to 'p' and then
		// 'c' as columns require.
		int paged = 0, bulk = 0, depth = 'm';
		boolean enableBulk = getSessionOptions().getBoolean("enableBulkApi");
		StringBuilder pageableCols = new StringBuilder();
		StringBuilder bulkCols = new StringBuilder();
		String tableName = query.getTable().getName();
		boolean isCustomObject = this.isCustomObject(query.getTable());
		// These tables can only be read in bulk, so with bulk disabled they fail at once with code
		// 10100.
		boolean forceBulk = isCustomObject 
				|| tableName.startsWith("ACTIVITY_");
		
		if (forceBulk && !enableBulk) {
			throw getExceptionFactory().create(null, 10100, new Object[0]);
		}
		// A projection with no columns needs no per-column check.
		if (query.projection != null && query.getColumnCount() == 0) {
			return forceBulk ? new BulkReader(query, this, offset, limit)
						: new PagedJsonReader(query, this, offset, limit, 'm');
		}
		for (int i = 0; i < query.getColumnCount(); i++) {
			ZephyrField field = (ZephyrField)query.getColumn(i).getField();
			// A column without a depth attribute is treated as needing the deepest paged level.
			String dep = field.getAttribute("depth");
			if (dep == null)
				dep = "c";
			// With bulk off, an 'a' column cannot be read at all, and every letter except m, p and
			// c is dropped. For example, "bc" becomes "c".
			if (!enableBulk) {
				if (dep.indexOf('a') > -1)
					throw getExceptionFactory().create(null, 10100, new Object[0]);
				dep = StringUtils.filterChars(dep, "mpc");
			}
			// The first letter picks the switch case, but a 'b' anywhere in the string counts the
			// column as bulk-capable; a bulk-only column with bulk off is left with no letter and
			// counts as unreadable.
			char depCode = dep.isEmpty() ? 'b' : dep.charAt(0);
			// pageableCols is filled only when bulk is on, because only the 10102 error reports
			// it.
			if (dep.contains("b")) {
				bulk++;
			}
			else if (enableBulk)
				pageableCols.append(field.getName()).append(',');
			// bulkCols lists columns that only bulk can read; both failure errors report it.
			if (dep.equals("b") || dep.isEmpty())
				bulkCols.append(field.getName()).append(',');
			// A column such as "mb" counts as both paged and bulk. Example: columns "m", "p", "c"
			// move depth m→p→c, while "p" followed by "m" leaves it at p.
			switch (depCode) {
			case 'm':
				paged++;
				break;
			case 'c':
			default:
				paged++;
				if (depth == 'm' || depth == 'p')
					depth = 'c';
				break;
			case 'p':
				paged++;
				if (depth == 'm')
					depth = 'p';
				break;
			case 'b':
				break;
			// Only reachable with bulk on, since 'a' throws or is filtered otherwise; one such
			// column sends the whole query to bulk.
			case 'a':
				return new BulkReader(query, this, offset, limit);
			}
		}
		// Drop the trailing comma left by the append loop.
		if (pageableCols.length() > 0)
			pageableCols.setLength(pageableCols.length() - 1);
		if (bulkCols.length() > 0)
			bulkCols.setLength(bulkCols.length() - 1);
		PagedJsonReader json = null;
		// When every column is pageable, the paged reader is built once here and reused by the
		// branches below; a single-object read is returned at once.
		if (paged == query.getColumnCount()) {
			json = new PagedJsonReader(query, this, offset, limit, (char)depth);
			if (json.isSingleObject())
				return json;
		}
		// Small limits within bulkTopThreshold stay paged, except for custom objects, which still
		// use bulk.
		if (limit <= getSessionOptions().getInteger("bulkTopThreshold").intValue() 
				&& paged == query.getColumnCount()) {
			if (isCustomObject)
				return new BulkReader(query, this, offset, limit);
			if (json == null)
				json = new PagedJsonReader(query, this, offset, limit, (char)depth);
			return json;
		}
		// Bulk is chosen only when every column supports it and there are at most 250 columns.
		if (bulk == query.getColumnCount() && bulk <= 250)
			return new BulkReader(query, this, offset, limit);
		if (paged == query.getColumnCount()) {
			if (json == null)
				json = new PagedJsonReader(query, this, offset, limit, (char)depth);
			return json;
		}
		// Reaching here means neither reader covers every column. With failOnIncompleteData set,
		// this raises 10102 with both column lists when bulk is on, or 10101 otherwise.
		if (getSessionOptions().getBoolean("failOnIncompleteData")) {
			if (enableBulk)
				throw getExceptionFactory().create(null, 10102, 
					new Object[] {query.getColumnCount(), paged, bulk, bulkCols, pageableCols});
			throw getExceptionFactory().create(null, 10101, 
				new Object[] {query.getColumnCount(), paged, bulkCols});						
		}
		if (enableBulk && query.getTable().getName().equals("CONTACT")
				&& query.getTable().findColumn("ACCOUNTID") != null) {
			if (json == null)
				json = new PagedJsonReader(query, this, offset, limit, (char)depth);
			return json;
		}
		// Bulk is chosen when it covers at least as many columns as paging; otherwise the code
		// falls back to a paged reader.
		if (enableBulk && bulk <= 250 && bulk >= paged) {
			return new BulkReader(query, this, offset, limit);
		}
		if (json == null)
			json = new PagedJsonReader(query, this, offset, limit, (char)depth);
		return json;
	}

	/**
	 * True when the entity's isCustomObject attribute passes StringUtils.isTrue.
	 */
	private final boolean isCustomObject(TableMetadata spec) {
		ZephyrTable entity = (ZephyrTable)spec.getEntity();
		return StringUtils.isTrue(entity.getAttribute(CUSTOM_OBJECT_KEY));
	}

	@Override
	public String toNativeQuery(Query query) throws AuthException {
		return null;
	}

	@Override
	public String getDescription() {
		return this.getConfig().getDriverName();
	}
	
	/**
	 * Content-Type defaults to JSON only when the caller set none; the charset header is always
	 * overwritten before the base class adds its part.
	 */
	@Override
	public void beforeRequest(HttpRequestBase req, RequestKind kind) throws AuthException {
		if (req.getFirstHeader("Content-Type") == null)
			req.setHeader("Content-Type", "application/json");
		req.setHeader("Accept-Charset", "utf-8");
		super.beforeRequest(req, kind);
	}
	
	/**
	 * Returns the number of rows that succeeded. One RowContext is reused, with its values swapped
	 * for each row. A failing row becomes a BatchError at its position and the loop goes on.
	 * Example: 5 rows with row 2 failing returns 4. An unknown operation fails every row with
	 * 9073.
	 */
	@Override
	public int executeBatch(BatchRequest batch) throws AuthException {
		int length = batch.rows.length;
		int count = 0;
		ZephyrTable entity = (ZephyrTable)batch.table.getEntity();
		RowContext context = new RowContext(entity, batch.columns, batch.indexes[0], null);
		
		for (int i = 0; i < length; i++) {
			try {
				context.values = batch.rows[i];
				// action codes: 2 = delete, 1 = insert, 3 = update
				if (batch.operation == 2)
					this.getDelegate().delete(this, context);
				else if (batch.operation == 1)
					this.getDelegate().insert(this, context);
				else if (batch.operation == 3)
					this.getDelegate().update(this, context);
				else
					throw getExceptionFactory().fromCode(9073);
				count++;
			}
			catch (AuthException e) {
				BatchError error = new BatchError(batch.getStatement(), i);
				error.setCode(e.getErrorCode());
				error.setMessage(e.getMessage());
				error.setState(e.getState());
				batch.addError(error);
			}
		} // for rows
		return count;
	}
	
	/**
	 * The SearchQueryBuilder path is a dry run: it visits the condition only to learn whether
	 * every part is expressible.
	 */
	@Override
	public boolean canPushDown(Query query, QueryNode condition) {
		if (null == condition || this.getSessionOptions().getBoolean("debugDisablePushing"))
			return false;
		String tableName = query.getTable().getName();
		boolean activityTable = tableName.startsWith("ACTIVITY_");
		boolean customObject = this.isCustomObject(query.getTable());
		if (activityTable || customObject) {
			FilterTextBuilder preCheck = new FilterTextBuilder(this);
			return preCheck.canExpress(condition, activityTable);
		}
		return new SearchQueryBuilder(this).pushDown(condition) 
				;
	}

	@Override
	public boolean canPush(Query query, QueryNode[] conjuncts) {
		return this.canPushAll(conjuncts);
	}

	/**
	 * A null array is refused and an empty one accepted; every conjunct must be an OperatorNode
	 * with code 71.
	 */
	protected boolean canPushAll(QueryNode[] conjuncts) {
		if (conjuncts == null)
			return false;
		for (QueryNode qn : conjuncts) {
			OperatorNode opn = (OperatorNode)qn;
			if (opn.getCode() != 71)
				return false;
		}
		return true;
	}

}
