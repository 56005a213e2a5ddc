/*
 * Reads the rows of a paged JSON search response one at a time. Each element object becomes an
 * array of text values indexed by query column, which getValue turns into typed values on demand.
 * The constructor turns skip and take into a page size, a first and last page, and an offset and
 * end within the rows read. It also builds the shared base URL with depth, count and ordering, and
 * createRequest adds the page number to each request. next() discards rows before the offset and
 * stops at endIndex, while readRow opens a new page whenever the current one is used up, expecting
 * either {"elements":[...]} or a single bare object. With a projection, one row is produced and
 * only the "total" field is read; getTotalCount returns it.
 */
package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import org.apache.http.client.methods.HttpGet;
import com.ibm.fluidquery.eloquaphoenix.api.core.CoreUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseStream;
import com.ibm.fluidquery.eloquaphoenix.api.UrlBuilder;
import com.ibm.fluidquery.eloquaphoenix.api.AbstractResultReader;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.query.Query;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrField;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ZephyrDataType;
import com.ibm.fluidquery.eloquaphoenix.sql.types.DataType;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

public class PagedJsonReader extends AbstractResultReader {
    /**
     * Rows requested per page: at least 1 and never more than skip + take or the wsfetchsize
     * option. It is also the rowsInPage value that marks a page as used up.
     */
    private final int pageSize;
    /**
     * 'm' sends no depth parameter, 'p' asks for partial depth and any other character asks for
     * complete depth. It has no effect when a projection on a multi-row query forces minimal
     * depth.
     */
    private final char depthMode;
    /**
     * Content of the page being parsed; readRow closes it just before opening the next page.
     */
    private InputStream stream;
    /**
     * Rows consumed from the current page. Starting at pageSize makes the first readRow open a
     * page.
     */
    private int rowsInPage;
    private JsonParser parser;
    private final EloquaTable session;
    /**
     * Text of each column for the current row, indexed like the query columns. It is cleared
     * before every row, so fields absent from an element read as null.
     */
    private final String[] values;
    /**
     * Maps a JSON field name, or a fieldValues id, to a query column index.
     */
    private final Map<String,Integer> columnIndexes;
    private final boolean fetchOnlyOnePage;
    private final UrlBuilder baseQuery;
    private final boolean singleObject;
    /**
     * Rows counted so far, including those skipped before pageOffset. On the projection path it
     * only moves from 0 to 1.
     */
    private int position;
    private int pagesRead;
    /**
     * Set from "total" only on the projection path; otherwise it stays 0.
     */
    private long totalCount;
    private final int pageOffset;
    /**
     * One past the last position to return. After the first page it can be replaced by the "total"
     * the response reports.
     */
    private int endIndex;

    public PagedJsonReader(Query query, EloquaTable session, int skip, int take, char depthMode) {
        super(query, session);

        this.session = session;
        // Widening to long before adding keeps skip + take from overflowing, and the cap keeps the
        // result a valid int.
        int finalRow = (int)Math.min((long)skip + take, Integer.MAX_VALUE);

        position = 0;
        this.depthMode = depthMode;

        // Example: skip = 250, take = 100, wsfetchsize = 100 gives finalRow = 350 and pageSize =
        // 100. Then pageOffset = 50, endIndex = 150, firstPage = 2 and lastPage = 3. A page holds at
        // least one row, so skip = 0 with take = 0 gives endIndex = 0 and no request.
        this.pageSize = Math.max(1, Math.min(finalRow, session.getSessionOptions().getInteger("wsfetchsize").intValue()));
        this.pageOffset = skip % pageSize;
        this.endIndex = pageOffset + take;
        super.firstPage = skip / pageSize;
        super.lastPage = (finalRow - 1) / pageSize;

        this.fetchOnlyOnePage = session.getSessionOptions().getBoolean("debugFetchJustOnePage");
        pagesRead = 0;
        rowsInPage = pageSize;

        SearchQueryBuilder builder = new SearchQueryBuilder(session);

        baseQuery = new UrlBuilder("");
        // Adds the search criteria to baseQuery and reports whether the request addresses one
        // object rather than a list.
        singleObject = builder.applyToRequest(query, baseQuery);

        // process sort order
        TableMetadata table = query.getTable();
        // A configured order for the table wins. Otherwise the first column whose key position is
        // 0 is used, and order stays null if no column has that position.
        String order = session.getConfig().getParameters().get(table.getName() + "*order");
        if (order == null) {
            for (int i = 0; i < table.getColumns().length; i++) {
                ZephyrField column = (ZephyrField) table.getColumn(i).getField();
                if (column.getKeyPosition() == 0) {
                    order = column.getApiName();
                    break;
                }
            }
        }

        // A projection over a list only needs the total, so a single minimal element is requested.
        if (query.projection != null && !singleObject) {
            baseQuery.addParam("depth", "minimal");
            baseQuery.addParam("count", "1");
        } else {
            if (this.depthMode != 'm') {
                baseQuery.addParam("depth", this.depthMode == 'p' ? "partial" : "complete");
            }
            baseQuery.addParam("count", singleObject ? "1" : Integer.toString(pageSize));
        }

        if (singleObject) {
            // A single object yields at most one row after the skipped ones and takes no sort
            // order. For example, skip = 0 and take = 10 give endIndex = 1.
            this.endIndex = skip + Math.min(1, take);
        } else if (!CoreUtils.isBlank(order)) {
            baseQuery.addParam("orderBy", order);
        }

        this.values = new String[query.getColumnCount()];
        this.columnIndexes = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < query.getColumnCount(); i++) {
            ZephyrField c = (ZephyrField) query.getColumn(i).getField();
            final String id = c.getAttribute("id");
            // When present, the "id" attribute is the key, so readFieldValues can match entries by
            // id. If two columns share a key, only the later column's index is kept.
            columnIndexes.put(id == null ? c.getApiName() : id, i);
        }
    }

    final boolean isSingleObject() {
        return singleObject;
    }

    @Override
    public boolean next() throws AuthException {
        // A projection yields exactly one row: readTotal moves position to 1, so the second call
        // returns false. If the first page is empty, position stays 0.
        if (getQuery().projection != null) {
            if (position == 1) {
                return false;
            }
            return openFirstPage();
        }

        // skip the rows before the requested offset
        while (position < pageOffset) {
            // Skipped rows are parsed and thrown away. With pageOffset = 50, the first call reads
            // 51 rows and returns the last one.
            if (!readRow()) {
                return false;
            }
            position++;
        }
        // Reaching endIndex means take rows have been returned past the offset, or the reported
        // total has been reached.
        if (position == endIndex) {
            return false;
        }
        // The increment comes before readRow, so readRow's comparison with a total-based endIndex
        // already counts this row.
        position++;
        return readRow();
    }

    /**
     * Scans every token, at any depth, until the first field named "total" and parses its value as
     * a long. Position moves to 1 even when no such field is found.
     */
    private final void readTotal() throws IOException {
        JsonToken token;
        position++;
        for (;;) {
            token = nextToken();
            if (token == null) {
                break;
            }
            switch (token) {
                default:
                    break;
                case FIELD_NAME:
                    if (parser.getText().equals("total")) {
                        if (nextToken() == null) {
                            return;
                        }
                        totalCount = Long.parseLong(readValueText(parser));
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Opens the first page for the projection path and reads only its total. It returns false when
     * the response has no content.
     */
    private final boolean openFirstPage() throws AuthException {
        ResponseStream page = getStream();
        if (page.isEmpty()) {
            return false;
        }
        this.stream = page.getContent();

        try {
            parser = CoreUtils.JSON_MAPPER.getFactory().createParser(stream);
            readTotal();
            return true;
        } catch (IOException e) {
            throw session.getExceptionFactory().create(e, 10114, new Object[]{e.getMessage()});
        }
    }

    /**
     * Fills values with the next row and reports whether one exists. Inside a page it expects the
     * next element object. When a page is used up, it closes that page, requests the next one and
     * positions the parser on the first element, then reads fields until the element's closing
     * brace.
     */
    private final boolean readRow() throws AuthException {
        Arrays.fill(values, null);
        if (rowsInPage < pageSize) {
            try {
                // Any token other than an object start ends the current page; the block below then
                // requests the next page.
                if (expect(parser, JsonToken.START_OBJECT, null) != ReadStatus.OK) {
                    rowsInPage = pageSize;
                    // After the first page's array closes, "total" replaces endIndex. For example,
                    // with 3 elements on a 100-row page and a total of 3, the fourth row has
                    // position 4 > 3, so no second page is requested.
                    if (parser.getCurrentToken() == JsonToken.END_ARRAY && pagesRead == 1) {
                        readTotalCount();
                        if (position > endIndex) {
                            return false;
                        }
                    }
                }
            } catch (IOException e) {
                throw session.getExceptionFactory().create(e, 10116, new Object[]{e.getMessage()});
            }

        }
        if (rowsInPage == pageSize) {

            if (pagesRead > 0) {
                // The first page has no earlier stream to close.
                CoreUtils.closeQuietly(stream);
            }

            pagesRead++;
            rowsInPage = 0;

            // debug option: stop after the first page
            if (pagesRead > 1 && fetchOnlyOnePage) {
                return false;
            }
            ResponseStream page = getStream();
            if (page.isEmpty()) {
                return false;
            }
            this.stream = page.getContent();

            try {
                parser = CoreUtils.JSON_MAPPER.getFactory().createParser(stream);
                // A list response must be an object whose "elements" array starts with an object.
                // A single object is itself the row, and its opening brace is all that is
                // consumed.
                if (expect(parser, JsonToken.START_OBJECT, null) != ReadStatus.OK) {
                    return false;
                }
                if (!singleObject) {
                    if (expect(parser, JsonToken.FIELD_NAME, "elements") != ReadStatus.OK) {
                        return false;
                    }
                    if (expect(parser, JsonToken.START_ARRAY, null) != ReadStatus.OK) {
                        return false;
                    }
                    if (expect(parser, JsonToken.START_OBJECT, null) != ReadStatus.OK) {
                        return false;
                    }
                }
            } catch (IOException e) {
                throw session.getExceptionFactory().create(e, 10114, new Object[]{e.getMessage()});
            }
        }

        JsonToken token;
        try {
            for (;;) {
                token = nextToken();
                // A closing array here marks the page as used up, so the next call opens a new
                // page.
                if (token == JsonToken.END_ARRAY) {
                    rowsInPage = pageSize;
                    return true;
                }
                if (token == JsonToken.FIELD_NAME) {
                    // "fieldValues" and "authenticationScheme" hold nested values that are spread
                    // into columns instead of being read as one column.
                    if (parser.getText().equals("fieldValues")) {
                        if (expect(parser, JsonToken.START_ARRAY, null) != ReadStatus.OK) {
                            return true;
                        }
                        readFieldValues();
                    } else if (parser.getText().equals("authenticationScheme")) {
                        if (expect(parser, JsonToken.START_OBJECT, null) != ReadStatus.OK) {
                            return true;
                        }
                        readAuthenticationScheme();
                    } else {
                        final Integer idx = columnIndexes.get(parser.getText());
                        if (idx == null) {
                            // skip the value of a field that is not mapped to a column
                            skipNested(nextToken());
                            continue;
                        }
                        readColumn(idx);
                    }
                }
                // The element's closing brace ends the row and counts it toward the page.
                if (token == JsonToken.END_OBJECT) {
                    rowsInPage++;
                    return true;
                }
            }
        } catch (IOException e) {
            throw session.getExceptionFactory().create(e, 10115, new Object[]{e.getMessage()});
        }
    }

    /**
     * Multi-valued columns are joined from an array. Any other column takes the text of the next
     * scalar token, and null when the value is not a scalar.
     */
    private final void readColumn(Integer idx) throws JsonParseException, IOException {
        if (((ZephyrField) getQuery().getColumn(idx).getField()).isMultiValued()) {
            readArrayColumn(parser.getText());
        } else {
            nextToken();
            values[idx] = readValueText(parser);
        }
    }

    /**
     * Consumes one whole value whose first token has already been read. A scalar needs nothing
     * more. A container is tracked with a stack until its matching close, so for [1,{"a":2}] the
     * loop ends at the outer ']'. A close that does not match the top of the stack stops the scan
     * early.
     */
    private final void skipNested(JsonToken type) throws IOException {
        if (type != JsonToken.START_ARRAY && type != JsonToken.START_OBJECT) {
            return;
        }
        Stack<JsonToken> nestings = new Stack<JsonToken>();
        nestings.push(type);
        do {
            JsonToken token = nextToken();
            if (token == JsonToken.START_ARRAY || token == JsonToken.START_OBJECT) {
                nestings.push(token);
            } else if (token == JsonToken.END_ARRAY) {
                if (nestings.peek() != JsonToken.START_ARRAY) {
                    return;
                }
                nestings.pop();
            } else if (token == JsonToken.END_OBJECT) {
                if (nestings.peek() != JsonToken.START_OBJECT) {
                    return;
                }
                nestings.pop();
            }
        } while (!nestings.isEmpty());
    }

    /**
     * Copies the members of the nested object whose names are column keys into their columns.
     * Other tokens are passed over one by one until the object's closing brace.
     */
    private final void readAuthenticationScheme() throws IOException {
        while (nextToken() != JsonToken.END_OBJECT) {
            Integer idx;
            if ((idx = columnIndexes.get(parser.getText())) == null) {
                continue;
            }
            nextToken();
            values[idx] = readValueText(parser);
        }
    }

    /**
     * Each entry object may list "id" and "value" in either order, because the value is stored
     * only at the entry's closing brace. Both are reset at each new entry. For example,
     * {"id":"7","value":"x"} puts "x" into the column keyed "7", while an unknown id or a null
     * value stores nothing.
     */
    private final void readFieldValues() throws IOException {
        Integer idx = null;
        String value = null;
        while (nextToken() != JsonToken.END_ARRAY) {
            switch (parser.getCurrentToken()) {
                case FIELD_NAME:
                    if (parser.getText().equals("id")) {
                        nextToken();
                        idx = columnIndexes.get(parser.getText());
                    } else if (parser.getText().equals("value")) {
                        nextToken();
                        value = readValueText(parser);
                    }
                    break;
                case START_OBJECT:
                    idx = null;
                    value = null;
                    break;
                case END_OBJECT:
                    if (idx != null && value != null) {
                        values[idx] = value;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A value that is not an array, such as null, is read as a scalar. Null elements add nothing
     * but still get a separator once text exists: ["a",null,"b"] becomes "a,,b".
     */
    private final void readArrayColumn(String name) throws IOException {
        final Integer idx;
        final StringBuilder sb = new StringBuilder();
        idx = columnIndexes.get(name);
        if (nextToken() != JsonToken.START_ARRAY) {
            if (null != idx) {
                values[idx] = readValueText(parser);
            }
            return;
        }
        // Leading nulls vanish because no separator is added while the text is empty: [null,"a"]
        // becomes "a". An empty array gives "", which getValue treats as blank.
        while (nextToken() != JsonToken.END_ARRAY) {
            String value = readValueText(parser);
            if (sb.length() > 0) {
                sb.append(",");
            }
            if (null != value) {
                sb.append(value);
            }
        }
        if (null != idx) {
            values[idx] = sb.toString();
        }
    }

    /**
     * Reads the rest of the response after the elements array, stopping at the first closing
     * brace. An integer "total" always becomes endIndex. A string total becomes endIndex only when
     * CoreUtils.parseInt gives a value of 0 or more. Any other type leaves endIndex as it was.
     */
    private final void readTotalCount() throws IOException {
        for (;;) {
            final JsonToken token = nextToken();
            if (token == null) {
                break;
            }
            switch (token) {
                default:
                    break;
                case END_OBJECT:
                    return;
                case FIELD_NAME:
                    if (parser.getText().equals("total")) {
                        JsonToken value = nextToken();
                        if (value == null) {
                            return;
                        }
                        if (value == JsonToken.VALUE_NUMBER_INT) {
                            endIndex = parser.getIntValue();
                            return;
                        }
                        if (value == JsonToken.VALUE_STRING) {
                            int count = CoreUtils.parseInt(parser.getText());
                            if (count >= 0) {
                                endIndex = count;
                            }
                            return;
                        }
                    }
                    break;
            }
        }
    }

    private final JsonToken nextToken() throws JsonParseException, IOException {
        return parser.nextToken();
    }

    /**
     * Advances one token and classifies it. EOF means the input ended, TYPE a different token, and
     * NAME a field with another name. Callers only test for OK and look at the current token when
     * they need to know more.
     */
    private final ReadStatus expect(JsonParser parser, JsonToken expectedToken, String expectedName) throws IOException {
        final JsonToken token = nextToken();
        if (token == null) {
            return ReadStatus.EOF;
        }
        if (token != expectedToken) {
            return ReadStatus.TYPE;
        }
        if (expectedName != null && !expectedName.equals(parser.getText())) {
            return ReadStatus.NAME;
        }
        return ReadStatus.OK;
    }

    /**
     * Scalars give their text, and booleans give "true" or "false". Null, containers and field
     * names give null.
     */
    private final String readValueText(JsonParser parser) throws IOException {
        final String text;
        switch (parser.getCurrentToken()) {
            default:
            case VALUE_NULL:
                text = null;
                break;
            case VALUE_STRING:
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
                text = parser.getText();
                break;
            case VALUE_TRUE:
                text = Boolean.TRUE.toString();
                break;
            case VALUE_FALSE:
                text = Boolean.FALSE.toString();
                break;
        }
        return text;
    }

    /**
     * Converts the stored text for one column. A stored null stays null, blank text depends on
     * nullability, booleans follow the column's literals, and any other type is parsed by its
     * ZephyrDataType.
     */
    @Override
    public Object getValue(int columnIndex) throws AuthException {
        final String text = values[columnIndex];
        if (text == null) {
            return null;
        }
        final ZephyrField column = (ZephyrField)getColumn(columnIndex);

        // Whitespace-only text counts as blank too, and it comes back as "" rather than as the
        // original text.
        if (text.trim().isEmpty()) {
            // empty string is considered not null in some circumstances
            return column.getDataType().isNullable() ? "" : null;
        }
        // boolean column, optionally with custom true/false literals
        if (column.getDataType().getSqlType() == Types.BOOLEAN) {
            final String trueValue = column.getAttribute("true");
            final String falseValue = column.getAttribute("false");
            // Without literals, only "true" in any case is true. Once either literal is set,
            // matching ignores case and anything else is null. For example, with true = "Y" and no
            // false literal, "y" gives true and "N" gives null.
            if (null==trueValue && null==falseValue) {
                return Boolean.valueOf(text);
            } else {
                if (null != trueValue && trueValue.equalsIgnoreCase(text)) {
                    return true;
                }
                if (null != falseValue && falseValue.equalsIgnoreCase(text)) {
                    return false;
                }
            }
            return null;
        }
        return ((ZephyrDataType) getColumnType(session, columnIndex)).parseValue(values[columnIndex], column, session);
    }

    /**
     * Ignores its arguments and returns the total read on the projection path, or 0 when none was
     * read.
     */
    @Override
    public Object getTotalCount(int columnIndex, DataType function) throws AuthException {
        return totalCount;
    }

    @Override
    protected boolean isPaged() {
        return true;
    }

    /**
     * Each request copies the base query, so page numbers never build up in baseQuery. The URL's
     * page number is one more than getCurrentPage().
     */
    @Override
    public ResponseStream createRequest() throws AuthException {
        UrlBuilder pageQuery = new UrlBuilder(baseQuery);
        pageQuery.addParam("page", Integer.toString(getCurrentPage() + 1));
        HttpGet get = new HttpGet(pageQuery.toString());
        return new ResponseStream(session, this, get, ResponseFormat.STREAM_JSON);
    }

    /**
     * Result of expect.
     */
    enum ReadStatus {
        OK,
        EOF,
        TYPE,
        NAME
    }

}
