/*
 * Turns Zephyr HTTP responses into string rows and builds request bodies from field values.
 * parseJsonPage reads the paging markers, then collectJsonNodes walks the spec's root path over a
 * stack of JSON nodes and calls addJsonRow for each element inside the PageCursor's page window.
 * loadCsvRows instead reads records with readCsvRecord and maps columns to fields by header label.
 * writeJsonBody and buildMultipartBody go the other way, turning one row of values into a nested
 * JSON object or a multipart form.
 */
package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.ExceptionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.PageCursor;
import com.ibm.fluidquery.eloquaphoenix.api.core.CharsetUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;
import com.ibm.fluidquery.eloquaphoenix.api.core.StringUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.TraceLogger;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.MetadataField;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ValueConverter;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ValueKind;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;

/**
 * Class with static methods to extract rows from a response.
 */
public class ResponseParser {

	/**
	 * Parse normal Zephyr REST service response (where data is in JSON).
	 * 
	 * @param ctx
	 *          the current execution context.
	 * @param state
	 *          the current continuation state.
	 * @param context
	 *          response content wrapper.
	 * @param rsp
	 *          the HTTP response object.
	 * @return the number of rows found.
	 * @throws AuthException
	 *           if an error is raised while processing.
	 */
	public static int parseJsonPage(ZephyrContext ctx, ResultState state, CharsetUtils context, HttpResponse rsp)
			throws AuthException {
		// Raw content is written to the log only at FINE, and in more detail at FINER.
		TraceLogger logger = ctx.getTracer();
		if (logger.isLoggable(Level.FINE)) {
			logger.begin();
			context.writeRaw(logger, logger.isLoggable(Level.FINER));
			logger.log(Level.FINE, "parsePageFromJSON");
		}

		// Only text that StringUtils.isTrue accepts marks the state done; a missing attribute
		// leaves the flag untouched.
		String donePath = state.getSpec().requestSpec().getDonePath();
		if (donePath != null) {
			JsonNode attr = StringUtils.findNode(context.getJson(), donePath);
			donePath = StringUtils.textOrDefault(attr, null);
			if (StringUtils.isTrue(donePath)) {
				state.markDone();
			}
		}
		// The next-page link is stored even when absent, so a missing attribute sets it to null on
		// the spec.
		String nextPath = state.getSpec().requestSpec().getNextPath();
		if (nextPath != null) {
			JsonNode attr = StringUtils.findNode(context.getJson(), nextPath);
			nextPath = StringUtils.textOrDefault(attr, null);
			state.getSpec().setNextLinkValue(nextPath);
		}

		// The stack starts with the document root, which is what the root path is resolved
		// against.
		Stack<JsonNode> nodes = new Stack<>();
		nodes.push(context.getJson());

		// Returns the number of elements found at the root path, which can exceed the rows added
		// when the page window covers only part of them.
		return collectJsonNodes(nodes, state.getSpec().rootPath(), state.getRows(), state.getSpec(), state.getRequest(),
				ctx, rsp, 0);
	}

	/**
	 * Load rows specified by a CSV context.
	 * 
	 * @param ctx
	 *          the current execution context.
	 * @param state
	 *          the current continuation state.
	 * @param context
	 *          response content wrapper.
	 * @return the number of rows held by the state.
	 * @throws AuthException
	 *           if an error is raised while processing.
	 */
	public static int loadCsvRows(ZephyrContext ctx, ResultState state, CharsetUtils context) throws AuthException {
		InputStreamReader reader = null;
		// Shared one-character pushback, so that a character read past a bare carriage return
		// belongs to the next record.
		int[] pushback = { -1 };

		boolean isCsv = state.getSpec().requestSpec().isCsv();

		String row = null;
		String[] columns;
		try {
			reader = new InputStreamReader(context.getBody(), context.getEncoding());
			// In CSV mode the first record of the body is the header; otherwise the header comes
			// from the spec and every record in the body is data.
			if (isCsv) {
				columns = readCsvRecord(reader, pushback);
			} else {
				columns = StringUtils.split(state.getSpec().headerLine(), ',');
			}
		} catch (IOException x) {
			ctx.getEngine().logFailure(state.getEndpoint().toString(), x, context.getRequestTime());
			throw ctx.getExceptionFactory().mapIoError(x, "I/O Error in mapping CSV/REST labels",
					"[mode=CSV][row=header][uri=" +
							state.getEndpoint() + "]", false);
		}
		//
		// We now have a "columns" array for the header. For each field in our spec, we
		// need to find
		// which column it is as it may differ from the normal internal mapping order.
		//
		int[] mapping = new int[state.getSpec().fieldCount()];
		Arrays.fill(mapping, -1);
		// CSV fields match by display name, then alias, then name; other fields match by path. The
		// inner loop does not stop at a match, so with duplicate headers the last matching column
		// wins, and an unmatched field keeps -1.
		for (int i = 0; i < state.getSpec().fieldCount(); ++i) {
			FieldMeta meta = (FieldMeta) state.getSpec().fields()[i].getMeta();
			String label;
			if (isCsv) {
				label = meta.getDisplayName();
				if (label == null) {
					label = meta.getAlias();
				}
				if (label == null) {
					label = meta.getName();
				}
			} else {
				label = meta.getPath();
			}
			for (int j = 0; j < columns.length; ++j) {
				if (columns[j].equals(label)) {
					mapping[i] = j;
				}
			}
		}
		// Relative row number used only in error messages; 1 is the first data record.
		long lrow = 1;
		while (true) {
			try {
				columns = readCsvRecord(reader, pushback);
				// An empty array marks the end of input; a blank line yields one empty column and
				// is kept as a row.
				if (columns.length == 0) {
					break;
				}
			} catch (IOException x) {
				ctx.getEngine().logFailure(state.getEndpoint().toString(), x, context.getRequestTime());
				throw ctx.getExceptionFactory().mapIoError(x,
						"I/O Error in mapping CSV/REST relative row " + lrow,
						"[mode=CSV][row=" + lrow + "][uri=" + state.getEndpoint() + "]", false);
			}
			//
			// Map returns using the mapping determined above (note: we only parse the
			// columns we care for).
			//
			String[] mapped = new String[state.getSpec().fieldCount()];
			for (int i = 0; i < state.getSpec().fieldCount(); ++i) {
				// Fields with no matching column, or whose column this record lacks (a short or
				// last record), stay null in the row.
				if (mapping[i] != -1 && mapping[i] < columns.length) {
					mapped[i] = columns[mapping[i]];
				}
			}
			state.getRows().add(mapped);
			++lrow;
		}
		// Counts every row in the state's list, not only those added by this call.
		return state.getRows().size();
	}

	/**
	 * Read a record from a CSV reader. Performs control CSV parsing so that quotes are accounted for.
	 * 
	 * @param reader
	 *          the reader to read from.
	 * @param pushback
	 *          a one character pushback character bufffer. {@code pushback[0]} contains the pushback,
	 *          or {@code -1} if none.
	 * @return a string array with column values.
	 * @throws IOException
	 *           if an I/O error occurs.
	 */
	static String[] readCsvRecord(Reader reader, int[] pushback) throws IOException {
		// inQuote has three states: false outside quotes, true inside them, and null once the
		// record ends, which stops the loop.
		ArrayList<String> columns = new ArrayList<>();
		Boolean inQuote = false;
		StringBuilder col = new StringBuilder();
		while (inQuote != null) {
			int ch;
			// A pending pushback character is consumed before the reader is read again.
			if (pushback[0] == -1) {
				ch = reader.read();
			} else {
				ch = pushback[0];
				pushback[0] = -1;
			}
			switch (ch) {
			case -1:
				// At end of input the last column is kept only if it is non-empty, so "a," yields
				// just one column "a" and an exhausted reader yields an empty array.
				if (col.length() > 0) {
					columns.add(col.toString());
				}
				inQuote = null;
				break;
			case '"':
				// Quote characters only toggle the state and are never kept, so a quoted "b,c"
				// stays one column b,c, and a doubled quote inside it is dropped.
				inQuote = !inQuote;
				break;
			case '\r':
				if (inQuote) {
					col.append((char) ch);
				} else {
					// A CR outside quotes ends the record; a following LF is consumed and any
					// other character is pushed back for the next call, so CR, LF and CRLF each
					// end exactly one record.
					ch = reader.read();
					if (ch != '\n') {
						pushback[0] = ch;
					}
					columns.add(col.toString());
					inQuote = null;
				}
				break;
			case '\n':
				if (inQuote) {
					col.append((char) ch);
				} else {
					columns.add(col.toString());
					inQuote = null;
				}
				break;
			case ',':
				if (inQuote) {
					col.append((char) ch);
				} else {
					// Outside quotes a comma closes the current column and clears the builder for
					// the next one.
					columns.add(col.toString());
					col.setLength(0);
				}
				break;
			default:
				col.append((char) ch);
				break;
			}
		}
		return columns.toArray(new String[0]);
	}

	/**
	 * Given a JSON tree, where the target items of interest is on its own indicated by {@code path},
	 * this collects the JSON nodes of interest into rows.
	 * 
	 * @param nodes
	 *          stack for determining absolute paths relative to root.
	 * @param path
	 *          the path of interest.
	 * @param rows
	 *          the row accumulator.
	 * @param rowSpec
	 *          the row specification.
	 * @param request
	 *          the page cursor of the request.
	 * @param ctx
	 *          the current execution context.
	 * @param rsp
	 *          the HTTP response object.
	 * @param level
	 *          the level in the JSON tree.
	 * @return the number of values added.
	 * @throws AuthException
	 *           if an error is raised while processing.
	 */
	private static int collectJsonNodes(Stack<JsonNode> nodes, String path, ArrayList<String[]> rows,
			RowSpec rowSpec, PageCursor request, ZephyrContext ctx, HttpResponse rsp, int level) throws AuthException {
		// Each call consumes one '/'-separated segment of the path and recurses on the remainder.
		int rc = 0;

		// The top of the stack is the node the path is relative to; every node pushed in this call
		// is popped before it returns, so callers see the stack unchanged.
		JsonNode current = nodes.peek();
		int ix = path.indexOf('/');

		boolean nodePushed = false;
		if (ix == -1) {
			JsonNode node;
			// The segment "." selects the current node itself; any other segment selects the named
			// child, and a missing child contributes nothing.
			if (path.equals(".")) {
				node = current;
			} else {
				node = current.get(path); // Use node name.
				if (node == null) {
					return 0;
				}
				nodePushed = true;
				nodes.push(node);
			}
			// A JSON null adds no rows and counts as zero.
			if (node != null && !(node instanceof NullNode)) {
				if (node.isArray()) {
					// Normal case: we're at an array node "path" (which we expanded if it wasn't ".").
					rc += node.size();
					request.enterLevel(level + 1);
					{
						int start = request.start();
						//
						// For a page (as presented by the request), the partial result is inclusive
						// of the start index and exclusive of the end index.
						//
						int end = Math.min(rc, request.end());
						for (int i = start; i < end; ++i) {
							if (nodePushed) {
								// When this call pushed the array, its slot is reused for each
								// element so the stack depth stays the same; otherwise the element
								// is pushed and popped around addJsonRow.
								nodes.set(nodes.size() - 1, node.get(i));
							} else {
								nodes.push(node.get(i));
							}
							addJsonRow(nodes, rows, rowSpec, ctx, rsp);
							if (!nodePushed) {
								nodes.pop();
							}
						}
					}
					request.leaveLevel();
				} else {
					// Special case: the result that we got wasn't an array, so we just have
					// an exception (it acts like an array of one, though).
					addJsonRow(nodes, rows, rowSpec, ctx, rsp);
					// A single non-array result counts as one row.
					++rc;
				}
			}
		} else {
			// An intermediate segment descends into the named child; for the path data/items, data
			// is pushed first and the call recurses with items.
			JsonNode node = current.get(path.substring(0, ix));
			if (node == null) {
				return 0;
			}
			nodePushed = true;
			nodes.push(node);
			path = path.substring(ix + 1);
			// For an array, each element in turn replaces the top slot and the rest of the path is
			// applied to it one level deeper, with the counts from all elements summed.
			if (node.isArray()) {
				for (int j = 0; j < node.size(); ++j) {
					if (nodePushed) {
						nodes.set(nodes.size() - 1, node.get(j));
					} else {
						nodes.push(node.get(j));
					}
					request.enterLevel(level + 1);
					rc += collectJsonNodes(nodes, path, rows, rowSpec, request, ctx, rsp, level + 1);
					if (!nodePushed) {
						nodes.pop();
					}
				}
			} else {
				// An object child keeps the same level, since only arrays open a new level in the
				// PageCursor.
				rc += collectJsonNodes(nodes, path, rows, rowSpec, request, ctx, rsp, level);
			}
		}
		if (nodePushed) {
			nodes.pop();
		}
		return rc;
	}

	/**
	 * Extract an individual JSON node, given the specified row specification, and append to the result
	 * row set.
	 * 
	 * @param nodes
	 *          stack for determining absolute paths relative to root.
	 * @param rows
	 *          the row accumulator.
	 * @param rowSpec
	 *          the row specification.
	 * @param ctx
	 *          the current execution context.
	 * @param rsp
	 *          the HTTP response object.
	 * @throws AuthException
	 *           if an error is raised while processing.
	 */
	static void addJsonRow(Stack<JsonNode> nodes, ArrayList<String[]> rows, RowSpec rowSpec, ZephyrContext ctx,
			HttpResponse rsp) throws AuthException {
		// The context's default query options supply parameter values by field name when valueMap
		// holds none.
		Map<String, String> defaults = ctx.getDefaultQueryOptions();
		JsonNode node = nodes.peek();
		int nfields = rowSpec.fieldCount();
		int mapIx = 0;
		//
		// Parsing values
		//
		@SuppressWarnings("unchecked")
		Map<MetadataField, Object> valueMap = (Map<MetadataField, Object>) rowSpec.valueMap();
		// Each field yields one string, or null, at its own index in the row.
		String[] row = new String[nfields];
		for (int i = 0; i < nfields; ++i) {
			MetadataField field = rowSpec.fields()[i];
			FieldMeta meta = (FieldMeta) field.getMeta();
			// A '?' in the path is replaced by the field index, so for field 3 the path items/?
			// becomes items/3.
			String path = meta.getPath().replace("?", "" + i);
			// Parameter fields echo the request value converted to text, or else the default; with
			// neither they stay null.
			if (meta.isParameter()) {
				if (valueMap.containsKey(field)) {
					@SuppressWarnings("unchecked")
					ValueConverter<Object> conv = (ValueConverter<Object>) meta.getConverter();
					Object value = valueMap.get(field);
					row[i] = (String) conv.toText(value, meta, ctx);
				} else if (defaults != null && defaults.containsKey(meta.getName())) {
					row[i] = defaults.get(meta.getName());
				}
			} else if (meta.isHeader()) {
				// Header fields take the first response header whose name equals the field path.
				Header header = rsp.getFirstHeader(meta.getPath());
				row[i] = (header == null ? null : header.getValue());
			} else if (meta.isBody()) {
				// Body fields take the node's text, but only when the response carries an entity.
				row[i] = (rsp.getEntity() == null ? null : node.asText());
			} else {
				JsonNode attr;
				//
				// A source index of -1 marks a field without a source value.
				//
				if (rowSpec.sourceIndex(i) == -1) {
					attr = null;
				} else if (node.isArray()) {
					attr = node.get(mapIx++);
				} else {
					attr = StringUtils.resolveNode(nodes, path);
				}
				// Missing attributes and JSON nulls both give a null cell.
				if (attr == null || attr instanceof NullNode) { // Attribute not present?
					row[i] = null;
				} else if (meta.getType()
						.isArrayKind()) {
					row[i] = joinArrayNode((ArrayNode) attr);
				} else if (meta.getType()
						.isObjectKind()) {
					row[i] = joinObjectFields(attr);
				} else {
					// JSON-kind fields keep the raw JSON text, doubles are written from their
					// BigDecimal form rather than asText, and everything else uses asText.
					if (meta.getType()
							.getKind() == ValueKind.JSON) {
						row[i] = attr.toString();
					} else if (attr instanceof DoubleNode) {
						row[i] = attr.decimalValue()
								.toString();
					} else {
						row[i] = attr.asText();
					}
				}
			}
		}
		rows.add(row);
	}

	/**
	 * Concatenate the elements of an array into a comma separated string.
	 * 
	 * @param values
	 *          the array to convert.
	 * @return the concatenated string.
	 */
	private static String joinArrayNode(ArrayNode values) {
		// For example [1,"x"] gives 1,x, and an empty array gives an empty string.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.size(); ++i) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(values.get(i).asText());
		}
		return sb.toString();
	}

	/**
	 * Concatenate the fields of a struct into a comma separated (key=value) string.
	 * 
	 * @param values
	 *          the object for which to get fields.
	 * @return the concatenated string.
	 */
	private static String joinObjectFields(JsonNode values) {
		// Values are appended as JSON text, so {"a":1,"b":"x"} gives a=1,b="x" with the string
		// quotes kept; an empty object gives an empty string.
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, JsonNode>> it = values.fields();
		while (it.hasNext()) {
			Map.Entry<String, JsonNode> em = it.next();
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(em.getKey()).append('=')
					.append(em.getValue());
		}
		return sb.toString();
	}

	static boolean writeJsonBody(ObjectNode root, ZephyrContext context, MetadataField[] fields, int axis,
			Object[] values, RequestKind kind) throws AuthException {
		// Reports whether any field was left out because its type is marked as skipped.
		boolean omitted = false;
		for (int col = 0; col < fields.length; ++col) {
			FieldMeta meta = (FieldMeta) fields[col].getMeta();
			// Parameter, computed and header fields never go into the body, and neither do fields
			// that the request kind may not write.
			if (meta.isParameter() || meta.isComputed() || meta.isHeader() ||
					kind == RequestKind.INSERT && !meta.isInsertable() ||
					(kind == RequestKind.UPDATE && !meta.isUpdatable())) {
				continue;
			}
			if (meta.getType()
					.isSkipped()) {
				omitted = true;
				continue;
			}
			Object value = values[col];
			// A path such as address/city walks or creates nested objects, reusing an existing
			// address object, and leaves city as the attribute to set on the innermost one.
			String attrName = meta.getPath();
			ObjectNode tree = root;
			int slashIx = attrName.indexOf('/');
			while (slashIx > -1) {
				String parent = attrName.substring(0, slashIx);
				attrName = attrName.substring(slashIx + 1);
				slashIx = attrName.indexOf('/');
				ObjectNode child = (ObjectNode) tree.get(parent);
				if (child == null) {
					tree = tree.putObject(parent);
				} else {
					tree = child;
				}
			}
			// A null value is rejected for required fields; for other fields INSERT omits the
			// attribute, while every other kind sends an explicit JSON null.
			if (value == null) {
				if (meta.isRequired()) {
					throw ExceptionFactory.missingProperty(meta.getName());
				}
				if (kind != RequestKind.INSERT) {
					tree.set(attrName, null);
				}
			} else {
				@SuppressWarnings("unchecked")
				ValueConverter<Object> conv = (ValueConverter<Object>) meta.getConverter();
				// The SQL type chooses the JSON number or boolean form; type code 25 is written
				// through toLong, and every other type is written as converted text.
				switch (meta.getColumnInfo()
						.getSqlType()) {
				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.INTEGER:
					tree.put(attrName, conv.toInteger(value, meta, context));
					break;
				case Types.DECIMAL:
					tree.put(attrName, conv.toDecimal(value, meta, context));
					break;
				case Types.DOUBLE:
					tree.put(attrName, conv.toDouble(value, meta, context));
					break;
				case Types.BOOLEAN:
					tree.put(attrName, conv.toBoolean(value, meta, context));
					break;
				case 25:
					tree.put(attrName, conv.toLong(value, meta, context));
					break;
				default:
					tree.put(attrName, (String) conv.toText(value, meta, context));
					break;
				}
			}
		}
		return omitted;
	}

	static HttpEntity buildMultipartBody(ZephyrContext context, MetadataField[] fields, int axis, Object[] values,
			RequestKind kind) throws AuthException {
		MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
		for (int col = 0; col < fields.length; ++col) {
			// Uses the same exclusion rules as writeJsonBody but has no skipped-type check, so
			// fields of skipped types are still sent.
			FieldMeta meta = (FieldMeta) fields[col].getMeta();
			if (meta.isParameter() ||
					meta.isComputed() ||
					meta.isHeader() ||
					kind == RequestKind.INSERT && !meta.isInsertable() ||
					(kind == RequestKind.UPDATE && !meta.isUpdatable())) {
				continue;
			}
			Object value = values[col];
			@SuppressWarnings("unchecked")
			ValueConverter<Object> conv = (ValueConverter<Object>) meta.getConverter();
			String name = meta.getName();
			// Part names are the field name with only the first letter in upper case, so firstName
			// becomes Firstname.
			name = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
			String text = (String) conv.toText(value, meta, context);
			mpBuilder.addTextBody(name, text);
		}
		return mpBuilder.build();
	}

}
