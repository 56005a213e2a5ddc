package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.ExceptionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.core.CharsetUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.CoreUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.CountingInputStream;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseStream;
import com.ibm.fluidquery.eloquaphoenix.api.core.StringUtils;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.query.Query;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrTable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;

/**
 * Holds a reference to a bulk export, polls for completion, and offers methods to read 
 * and parse the exported rows as CSV.
 */
class BulkExportReader {

	/**
	 * Bulk sync status; the string form is the lower-case name.
	 */
	enum SyncStatus {
		/**
		 * Poll responses are upper-cased and parsed with valueOf, so an unknown status string
		 * throws IllegalArgumentException.
		 */
		PENDING, ACTIVE, SUCCESS, WARNING, ERROR, TIMEOUT, CLOSED;
		@Override
		public String toString() {
			return name().toLowerCase();
		}
	}
	
	private enum CsvToken { EOF, COMMA, EOL }
	
	//==========================================================================
	// Fields
	//==========================================================================
	
	private final EloquaTable client;
	private final String resourcePath;
	private final BulkReader cursor;
	private final ExportDefinition export;
	private final boolean unbounded;
	private final int batchSize;
	private CountingInputStream response;
	private BufferedReader reader;
	private final String[] values;
	private SyncStatus status = SyncStatus.PENDING;
	private long batchCount;
	private String syncUri;
	private boolean exhausted;	

	//==========================================================================
	// Constructors
	//==========================================================================
	
	/**
	 * Create a new instance using the supplied details.
	 */
	BulkExportReader(
			EloquaTable client,
			BulkReader cursor,
			Query query, 
			Map<String, String> fields, 
			String filter,
			int retentionSeconds, 
			boolean activity,
			long lowerBound,
			long upperBound, 
			int batchSize) {
		
		this.client = client;
		TableMetadata table = query.getTable();
		this.client.getTracer().begin();
		this.client.getTracer().add("table", table.getName());
		this.client.getTracer().add("batchLow", lowerBound);
		this.client.getTracer().add("batchHigh", upperBound);
		this.client.getTracer().log(Level.CONFIG, "EloquaBatchQuery");
		this.cursor = cursor;
		this.batchSize = batchSize;
		// An upper bound of 0 marks the export as unbounded.
		unbounded = upperBound == 0;
		ZephyrTable zephyrTable = (ZephyrTable) table.getEntity();
		if (activity) {
			export = new ExportDefinition(
				filter, 
				fields, 
				retentionSeconds, 
				zephyrTable.getName().substring(9),
				lowerBound,
				upperBound);
		} else {
			export = new ExportDefinition(
				filter, 
				fields, 
				retentionSeconds);
		}
		resourcePath = zephyrTable.getResourcePath();
		// One array sized to the column count is reused, so each readRecord overwrites the values
		// returned by the previous call.
		values = new String[query.getColumnCount()];
	}
	
	//==========================================================================
	// Public methods
	//==========================================================================
	
	/**
	 * Run the bulk export and then wait for it to complete, polling periodically.
	 */
	final void runExport(int maxSeconds, int millis) {

		EloquaTableAdapter adapter = client.getDelegate();

		// Run the export
		if (client.getTracer().isLoggable(Level.CONFIG)) {
			client.getTracer().begin().add("export", export.toString()).log(Level.CONFIG, "BulkReader.filter");
		}
		HttpPost post = new HttpPost(adapter.resolveBulkUrl(resourcePath + "/exports"));
		post.setEntity(new StringEntity(export.toString(), CoreUtils.DEFAULT_CHARSET));
		JsonNode response = client.execute(post, RequestKind.API, null, resourcePath.replace('/', '.')).getJson();
		// The export must exist first, because its uri is the syncedInstanceUri in the sync
		// request.
		export.setExportId(response.get("uri").asText());

		// Start a sync for the export
		String json = "{\"syncedInstanceUri\":\"" +export.getExportId()+ "\"}";
		if (client.getTracer().isLoggable(Level.CONFIG)) {
			client.getTracer().begin().add("sync", json).log(Level.CONFIG, "BulkReader.export");
		}
		HttpPost sync = new HttpPost(adapter.resolveBulkUrl("syncs"));
		sync.setEntity(new StringEntity(json, CoreUtils.DEFAULT_CHARSET));
		response = client.execute(sync, RequestKind.API, null, "bulk.sync").getJson();
		syncUri = response.get("uri").asText();

		// Poll for status until done, error, or timeout
		HttpGet get = new HttpGet(adapter.resolveBulkUrl(syncUri));
		boolean active = true;
		int count = 0;
		long start = System.currentTimeMillis();
		// For example, 300 seconds gives a cutoff of start + 300000 ms.
		long cutoff = start + maxSeconds * 1000;
		while (active) {
			count++;
			status = SyncStatus.valueOf(CoreUtils.getText(
				client.execute(get, RequestKind.API, null, "bulk.poll").getJson(), "status").toUpperCase());
			switch (status) {
				case PENDING:
				case ACTIVE:
					try { Thread.sleep(millis); } catch (InterruptedException i) {
						// An interrupt ends the polling as the cutoff does, and stays set for the caller.
						Thread.currentThread().interrupt();
						cutoff = 0;
					}
					break;
				case SUCCESS:
				case ERROR:
				case WARNING:
				case TIMEOUT:
				case CLOSED:
					active = false;
					break;
			}
			// Checked only after a poll, so at least one status request is always made. A
			// still-running sync past the cutoff, or interrupted, is reported as TIMEOUT.
			if (active && System.currentTimeMillis() > cutoff) {
				active = false;
				status = SyncStatus.TIMEOUT;
			}
		}

		long duration = System.currentTimeMillis() - start;
		get = new HttpGet(adapter.resolveBulkUrl(syncUri + "/logs"));
		CharsetUtils content = client.execute(get, RequestKind.API, null, "bulk.log");
		// Stays -1 unless a log item has statusCode ELQ-00102, whose count is taken as the
		// exported row total.
		batchCount = -1;
		ArrayNode items = (ArrayNode) content.getJson().get("items");
		for (JsonNode item : items) {
			if ("ELQ-00102".equals(StringUtils.textOrDefault(item.get("statusCode"), null))) {
				batchCount = item.get("count").asLong();
				break;
			}
		}
		if (batchCount != -1 && status == SyncStatus.SUCCESS) {
			int exportCount = cursor.exportCount();
			// Index of the last batch, e.g. 2500 rows with batchSize 1000 give (2499)/1000 = 2, so
			// batches 0 to 2.
			int lastIndex = (int) ((batchCount - 1) / batchSize);
			if (lastIndex < exportCount) {
				cursor.seekExport(lastIndex);
			}
	        if (client.getTracer().isLoggable(Level.CONFIG)) {
	            client.getTracer().begin();
	            client.getTracer().add("attempts", count);
	            client.getTracer().add("duration", CoreUtils.formatDuration(duration));
	            client.getTracer().add("batchCount", batchCount);
	            client.getTracer().log(Level.CONFIG, "EloquaBatchResult");
	        }
	        return;
		}
		// Any outcome other than SUCCESS with a known count deletes the sync and export before
		// throwing. The error carries the first log item's code and message when there is one.
		close();
		if (items.size() > 0) {
			JsonNode item = items.get(0); 
			throw client.getExceptionFactory().create(
				null, 
				10103,
				new Object[]{item.get("statusCode").asText(), item.get("message").asText()});
		}
		throw client.getExceptionFactory().create(null, 10104, new Object[0]);
	}
	
	final long getBatchCount() { return batchCount; }
	
	final String getSyncUri() { return syncUri; }
	
	final boolean isUnbounded() { return unbounded; }
	
	final void markExhausted() { exhausted = true; }
	
	final boolean isExhausted() { return exhausted; }

	/**
	 * Open the stream for the next batch from the results in the cursor.
	 */
	public boolean openNextStream() throws AuthException {
		
		// Close stream from previous cursor position
		CoreUtils.closeQuietly(reader);
		
		// Open the response associated with the next cursor position
		ResponseStream response = cursor.openStream();
		// A null response from the cursor means there are no more batches.
		if (response == null) {
			return false;
		}
		this.response = response.getContent();
		reader = new BufferedReader(new InputStreamReader(this.response, CoreUtils.DEFAULT_CHARSET));
		try {
			// Skip the first line
			reader.readLine();
		} catch (IOException e) {
			throw ExceptionFactory.wrapWithMessage(
				e, 
				e.getMessage() + " " +response.getRequest().toString());
		}
		
		return true;
	}
	
	/**
	 * Parse the next record into string values and return an array containing the parsed values.
	 */
	public String[] readRecord() throws AuthException {
		
		Arrays.fill(values, null);
		
		// A record is only null when end of stream comes before its first character; text that
		// ends the stream without a line break is still a record.
		CsvToken token = readField(0);
		if (token == CsvToken.EOF && values[0] == null) {
			return null;
		}
		// The token after the first field must match the column count. A single column must end
		// the line, and several columns must continue with a comma.
		if (values.length == 1 && token == CsvToken.COMMA) {
			throw client.getExceptionFactory().create(
				null, 
				10105,
				new Object[0]); 
		}

		if (values.length > 1 && token == CsvToken.EOL) {
			throw client.getExceptionFactory().create(
				null, 
				10106,
				new Object[0]); 
		}

		for (int index = 1; index < values.length; index++) {
			token = readField(index);
			// Every field but the last must end in a comma and the last must not, e.g. three
			// columns and "a,b\n" fail here with 10107.
			if (index < values.length - 1 && token == CsvToken.EOL) {
				throw client.getExceptionFactory().create(
					null, 
					10107,
					new Object[0]); 
			}
			if (index < values.length - 1 && token == CsvToken.EOF) {
				throw client.getExceptionFactory().create(
					null, 
					10108,
					new Object[0]); 
			}
			if (index == values.length - 1 && token == CsvToken.COMMA) {
				throw client.getExceptionFactory().create(
					null, 
					10109,
					new Object[0]); 
			}
		}
		
		return values;
	}
	
	/**
	 * Parse the next field from the buffered reader.
	 */
	public CsvToken readField(int index) throws AuthException {

		StringBuilder field = new StringBuilder();
		
		// Throw away any new lines before record start
		int ch;
		// Newlines before a record's first field are skipped. This also eats the LF left behind
		// when a quoted field closes on a CR.
		do {
			ch = readChar();
		} while (index == 0 && ch == '\n');
		
		// Fast return if no more content
		if (ch == -1) {
			CoreUtils.closeQuietly(reader);
			// No characters left for this field yields EOF with a null value.
			values[index] = null;
			return CsvToken.EOF;
		}
		
		// If quoted open, append all chars to the closing quote
		boolean quoted = ch == '"';
		if (!quoted) {
			pushBack((char) ch);
		}
		for (;;) {
			ch = readChar();
			if (ch == -1) {
				// End of stream inside a field still keeps the text read so far, possibly an empty
				// string. The reader stays open, so the next record finds the end of stream again.
				values[index] = field.toString();
				return CsvToken.EOF;
			}
			
			// Handle embedded characters when inside a quoted value
			if (quoted && ch == '\n') {
				// Inside quotes an LF is stored as CRLF and a CR is dropped below, so LF and CRLF
				// line breaks both come out as CRLF.
				field.append("\r\n");
				continue;
			}
			if (quoted && ch == ',') {
				field.append(',');
				continue;
			}
			
			// Escaped double-quote or closing quote
			if (quoted && ch == '"') {
				int peek = readChar();
				if (peek == '"') {
					field.append('"');
					continue;
				}
				if (peek == '\n' || peek == '\r' || peek == -1) {
					values[index] = field.toString();
					return peek == -1 ? CsvToken.EOF : CsvToken.EOL;
				}
				if (peek == ',') {
					values[index] = field.toString();
					return CsvToken.COMMA;
				}
				// A closing quote must be followed by a quote, a comma, CR, LF or the end of stream.
				// Anything else is error 10110.
				throw client.getExceptionFactory().create(
					null, 
					10110,
					new Object[]{Integer.valueOf(peek)});
			}
			
			// Handle next line, next field, and quote
			if (ch == '\n') {
				// An unquoted empty field becomes null, whereas a quoted empty field stays an
				// empty string.
				values[index] = field.length() == 0 ? null : field.toString();
				return CsvToken.EOL;
			}
			if (ch == ',') {
				values[index] = field.length() == 0 ? null : field.toString();
				return CsvToken.COMMA;
			}
			// A quote is only allowed as the first character of a field.
			if (ch == '"') {
				throw client.getExceptionFactory().create(
					null, 
					10111,
					new Object[0]);
			}
			if (ch != '\r') {
				field.append((char) ch);
			}
		}
	}

	/**
	 * Read and return the next char, taking a pushed-back char first.
	 */
	private final int readChar() throws AuthException {
		try {
			if (pushedBack != -1) {
				int ch = pushedBack;
				pushedBack = -1;
				return ch;
			}
			return reader.read();
		} catch (IOException e) {
			throw client.getExceptionFactory().create(
				e, 
				10112,
				new Object[]{Integer.valueOf(response.getPosition())});
		}
	}

	private int pushedBack = -1;
	
	private final void pushBack(char ch) {
		// Only one pushed-back character can be pending at a time.
		if (pushedBack != -1) {
			throw client.getExceptionFactory().create(
				null, 
				10113,
				new Object[0]);					
		}
		pushedBack = ch;
	}

	final void close() {
		// Guarded by the CLOSED status, so repeated calls do nothing. The status is set only after
		// both deletes return.
		if (status == SyncStatus.CLOSED) {
			return;
		}
		CoreUtils.closeQuietly(reader);
		EloquaTableAdapter adapter = client.getDelegate();
		HttpDelete delSync = new HttpDelete(adapter.resolveBulkUrl(syncUri));
		client.execute(delSync, RequestKind.API, null, "bulk.sync");
		HttpDelete delExport = new HttpDelete(adapter.resolveBulkUrl(export.getExportId()));
		client.execute(delExport, RequestKind.API, null, "bulk.export");
		status = SyncStatus.CLOSED;
	}
}
