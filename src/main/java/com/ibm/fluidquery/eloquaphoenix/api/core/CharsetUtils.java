/*
 * Wraps an HTTP response as a status line plus a body turned into a Jackson JSON tree. The
 * constructor copies the status line, takes a charset and a retry delay from the headers, then
 * parseBody detects the body's format from its content type and reconciles it with the requested
 * format. It either parses at once into json or marks the result deferred, so the caller can
 * stream the body or later call materializeJson. XML and HTML both build the same JsonNodeBuilder
 * tree, from StAX events and TagSoup SAX callbacks respectively. When the two formats cannot be
 * reconciled, the mismatch is stored as an error rather than thrown.
 */
package com.ibm.fluidquery.eloquaphoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.ccil.cowan.tagsoup.jaxp.SAXFactoryImpl;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.ExceptionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.io.XmlReaderFactory;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.YamlParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * StatusLine is implemented from values copied into final fields at construction, so the status
 * stays readable after the body has been consumed and closed.
 */
public class CharsetUtils implements StatusLine {

    /**
     * Holds the parsed body; null while parsing is deferred, until materializeJson fills it
     * through parseDeferred.
     */
    private JsonNode json;
    private final ProtocolVersion protocolVersion;
    private final Charset charset;
    private final int statusCode;
    private final String reasonPhrase;
    private final long retryAfterMillis;
    /**
     * Format reported by getFormat; HTML is reported as XML because readHtml yields the same tree
     * shape as readXml.
     */
    private ResponseFormat parsedFormat;
    private long requestTime;
    private ResponseBody body;
    /**
     * Set when the caller asked for a streamed format; cleared by materializeJson once the body
     * has been parsed.
     */
    private boolean deferred;
    private boolean flagged = false;
    /**
     * Taken from the Content-Type header; it remains null when a content type is present but
     * matches none of the patterns.
     */
    private ResponseFormat detectedFormat;
    /**
     * Set by parseBody when the requested and detected formats cannot be reconciled; the body then
     * reads as EMPTY_ARRAY.
     */
    private AuthException error = null;
    /**
     * A single shared instance returned for empty and mismatched bodies, so callers must not
     * modify it.
     */
    private final static JsonNode EMPTY_ARRAY = CoreUtils.JSON_MAPPER.getNodeFactory().arrayNode();

    /**
     * The assignment order matters: charset and body must be set before parseBody runs, because
     * its readers read body and decode it with charset.
     */
    public CharsetUtils(Session session, HttpRequestBase req, HttpResponse resp, ResponseBody body, long requestTime, ResponseFormat format) throws IOException {
        StatusLine line = resp.getStatusLine();
        this.protocolVersion = line.getProtocolVersion();
        this.statusCode = line.getStatusCode();
        this.reasonPhrase = line.getReasonPhrase();
        this.charset = charsetOf(resp.getEntity());
        this.retryAfterMillis = retryDelay(resp);
        this.requestTime = requestTime;
        this.body = body;
        this.json = parseBody(session, req, resp, format);
    }

    private final JsonNode parseBody(Session s, HttpRequestBase req, HttpResponse resp, ResponseFormat format) throws IOException {
        JsonNode ret;

        // Protobuf is always handled through the streaming interface
        if (format == ResponseFormat.PROTOBUF)
            format = ResponseFormat.STREAM_PROTOBUF;

        // Empty handling
        if (!format.isStreamed() && (body == null || body.size() == 0) || resp.getEntity() == null || resp.getEntity().getContent() == null) {
            // Reached for a non-streamed format with a null or zero-size body, or for any format
            // when the entity or its content stream is missing, since && binds tighter than ||;
            // the body is closed because nothing will read it.
            parsedFormat = ResponseFormat.EMPTY;
            CoreUtils.closeQuietly(body);
            return EMPTY_ARRAY;
        }

        // Format detection
        HttpEntity entity = resp.getEntity();
        // The first match wins, so the more specific types are tested before the generic text
        // test. For example, text/csv also matches text/.* but is classed as CSV, and text/html
        // becomes HTML rather than TEXT.
        if (URLEncodedUtils.isEncoded(entity))
            detectedFormat = ResponseFormat.MAP;
        else if (isHtml(entity))
            detectedFormat = ResponseFormat.HTML;
        else if (isXml(entity))
            detectedFormat = ResponseFormat.XML;
        else if (isYaml(entity))
            detectedFormat = ResponseFormat.YAML;
        else if (isJson(entity))
            detectedFormat = ResponseFormat.JSON;
        else if (isProtobuf(entity))
            detectedFormat = ResponseFormat.PROTOBUF;
        else if (isCsv(entity))
            detectedFormat = ResponseFormat.CSV;
        else if (isTextContent(entity))
            detectedFormat = ResponseFormat.TEXT;
        else if (getContentTypeName(entity) == null)
            detectedFormat = ResponseFormat.EMPTY;

        // Indicate deferred parsing if streams are requested
        deferred = format.isStreamed();
        // deferred keeps the streaming request, while the switch below compares only the base
        // format.
        ResponseFormat finalFormat = format.baseFormat();

        // Select auto format
        if (finalFormat == ResponseFormat.AUTO) {
            // For AUTO, CSV and TEXT bodies use the session's configured text format and HTML
            // bodies its configured HTML format. Without a session they fall back to STREAM_CSV or
            // ERROR. Any other detected format is used as it is, and an unrecognised one gives
            // ERROR, so that the body is reported as a format mismatch.
            if (detectedFormat == ResponseFormat.CSV || detectedFormat == ResponseFormat.TEXT)
                finalFormat = s == null ? ResponseFormat.STREAM_CSV : s.getConfig().getTextFormat();
            else if (detectedFormat == ResponseFormat.HTML)
                finalFormat = s == null ? ResponseFormat.ERROR : s.getConfig().getHtmlFormat();
            else
                finalFormat = detectedFormat == null ? ResponseFormat.ERROR : detectedFormat;
            // A streamed choice, such as STREAM_CSV, defers parsing as a streamed request does.
            deferred = finalFormat.isStreamed();
            finalFormat = finalFormat.baseFormat();
        }

        // Try parsing given the desired and detected types
        switch (finalFormat) {
            // Each case accepts only a compatible detected format; otherwise break falls through
            // to the JSON sniffing and the mismatch error below. Deferred cases return null and
            // leave json unset.
            case JSON:
                if (detectedFormat == ResponseFormat.JSON) {
                    parsedFormat = ResponseFormat.JSON;
                    return deferred ? null : CoreUtils.JSON_MAPPER.readValue(body, JsonNode.class);
                }
                break;
            case CSV:
                // CSV also accepts a body announced as generic text, so a text/plain body of
                // comma-separated lines is split into rows.
                if (detectedFormat == ResponseFormat.CSV || detectedFormat == ResponseFormat.TEXT) {
                    parsedFormat = ResponseFormat.CSV;
                    return deferred ? null : readCsv();
                }
                break;
            case TEXT:
                if (detectedFormat == ResponseFormat.CSV || detectedFormat == ResponseFormat.TEXT) {
                    parsedFormat = ResponseFormat.TEXT;
                    return deferred ? null : readPrefix(0);
                }
                break;
            case LINES:
                // LINES is parsed eagerly even when streaming was requested, and it is reported as
                // TEXT.
                if (detectedFormat == ResponseFormat.CSV || detectedFormat == ResponseFormat.TEXT) {
                    parsedFormat = ResponseFormat.TEXT;
                    return readLines();
                }
                break;
            case XML:
                if (detectedFormat == ResponseFormat.XML) {
                    parsedFormat = ResponseFormat.XML;
                    return deferred ? null : readXml();
                }
                break;
            case HTML:
                if (detectedFormat == ResponseFormat.HTML) {
                    // HTML is always parsed eagerly, whatever deferred says.
                    parsedFormat = ResponseFormat.XML;
                    return readHtml();
                }
                break;
            case PROTOBUF:
                if (detectedFormat == ResponseFormat.PROTOBUF) {
                    parsedFormat = ResponseFormat.PROTOBUF;
                    // Protobuf is forced into deferred mode because parseDeferred cannot parse it;
                    // the caller must consume the body stream itself.
                    deferred = true;
                    return null;  // Unmaterialized response
                }
                break;
            case MAP:
                if (detectedFormat == ResponseFormat.MAP) {
                    parsedFormat = ResponseFormat.MAP;
                    return parseForm();
                }
                break;
            case YAML:
                if (detectedFormat == ResponseFormat.YAML) {
                    parsedFormat = ResponseFormat.YAML;
                    return deferred ? null : readYaml();
                }
                break;
            case EMPTY:
                // The shared empty array is returned without setting parsedFormat.
                if (detectedFormat == ResponseFormat.EMPTY)
                    return EMPTY_ARRAY;
                break;
            default:
                // Any other requested format records the detected format and then falls through to
                // the mismatch error.
                parsedFormat = detectedFormat;
                break;
        }

        // JSON was requested but not announced: accept the body if it looks like a JSON object
        String str = null;
        // The whole body is read as text and accepted only if its first character is '{'. For
        // example, "{\"a\":1}" sent as text/plain parses, while a top-level array or leading
        // whitespace does not. The text is kept in str because the body stream is now used up.
        if (finalFormat == ResponseFormat.JSON && !deferred
                && detectedFormat != ResponseFormat.JSON) {
            InputStreamReader r = new InputStreamReader(body, charset);
            str = CoreUtils.readText(r, 0);
            r.close();
            if (!str.isEmpty() && str.charAt(0) == '{')
                return CoreUtils.JSON_MAPPER.readValue(str, JsonNode.class);
        }

        String request = req.getMethod() + ' ' + req.getURI().toString();

        // Get snippet of message
        String m;
        try {
            // The snippet is at most 2048 characters, taken from the text already read or else
            // from the first element of readPrefix's one-element array. A read failure uses the
            // exception's message as the snippet.
            m = str == null
                    ? readPrefix(2048).get(0).asText()
                    : str.substring(0, Math.min(str.length(), 2048));
        } catch (IOException ex) {
            m = ex.getMessage();
        }

        // Record the format mismatch as the response error
        this.error = ExceptionFactory.create(null, 9939, 0, new String[]{(finalFormat == ResponseFormat.ERROR ? ResponseFormat.AUTO : finalFormat).toString(), String.valueOf(detectedFormat), request, m});
        // The error arguments are the requested format (ERROR shown as AUTO), the detected format,
        // the request and the snippet. The result is still an empty array, so callers must check
        // getError.
        ret = EMPTY_ARRAY;

        return ret;
    }

    /**
     * Returns null unless parseBody recorded a format mismatch.
     */
    public AuthException getError() {
        return error;
    }

    /**
     * Dispatches on the detected format, not the requested one. A deferred CSV request whose body
     * was announced as text/plain is therefore read by readPrefix as TEXT, not split by readCsv.
     */
    private final void parseDeferred() throws IOException {
        switch (detectedFormat) {
            case JSON:
                this.json = CoreUtils.JSON_MAPPER.readValue(body, JsonNode.class);
                break;
            case CSV:
                this.json = readCsv();
                break;
            case TEXT:
                this.json = readPrefix(0);
                break;
            case XML:
                this.json = readXml();
                break;
            case HTML:
                this.json = readHtml();
                break;
            case YAML:
                this.json = readYaml();
                break;
            case PROTOBUF:
                throw new RuntimeException("doREST() cannot defer Protobuf parsing");
            default:
                throw new RuntimeException("doREST() detected unknown deferred parsing mode");
        }
    }

    private final boolean isTextContent(HttpEntity e) {
        // String.matches anchors the whole pattern, so "text/plain" and "application/rtf" match
        // but "application/javascript-x" does not.
        return matchesContentType(e, "text/.*|application/(javascript|rtf)");
    }

    private final boolean isCsv(HttpEntity e) {
        return matchesContentType(e, "text/csv");
    }

    private final boolean isJson(HttpEntity e) {
        return matchesContentType(e, "application/json");
    }

    private final boolean isYaml(HttpEntity e) {
        return matchesContentType(e, "(application|text)/(x-)?yaml");
    }

    private final boolean isHtml(HttpEntity e) {
        return matchesContentType(e, "text/html");
    }

    private final boolean isXml(HttpEntity e) {
        return matchesContentType(e, "(application|text)/xml");
    }

    private final boolean isProtobuf(HttpEntity e) {
        return matchesContentType(e, "application/(x-)?protobuf");
    }

    /**
     * The media type is lower-cased before matching, so "Application/JSON" still counts as JSON.
     */
    private final boolean matchesContentType(HttpEntity e, String pattern) {
        String ct = getContentTypeName(e);
        return ct != null && ct.toLowerCase().matches(pattern);
    }

    /**
     * Takes the name of the first header element, which is the media type without its parameters:
     * "text/csv; charset=UTF-8" gives "text/csv". Returns null when there is no header or it has
     * no elements.
     */
    private final String getContentTypeName(HttpEntity e) {
        Header h = e.getContentType();
        if (h != null) {
            HeaderElement[] elements = h.getElements();
            if (elements.length > 0)
                return elements[0].getName();
        }

        return null;
    }

    /**
     * The charset name comes from the charset parameter of the Content-Type header. A value that
     * names no supported charset, or any other failure, falls back to CoreUtils.DEFAULT_CHARSET
     * because every Throwable is swallowed.
     */
    public static Charset charsetOf(HttpEntity entity) {
        if (entity != null) {
            Header header = entity.getContentType();
            NameValuePair param = header == null || header.getElements().length == 0 ? null : header.getElements()[0].getParameterByName("charset");
            if (param != null && !CoreUtils.isEmpty(param.getValue()))
                try {
                    return Charset.forName(param.getValue());
                } catch (Throwable ex) {
                }
        }

        return CoreUtils.DEFAULT_CHARSET;
    }

    /**
     * Returns a delay in milliseconds, or 0 when no header applies.
     */
    private static long retryDelay(HttpResponse resp) {

        // "Retry-After" holds either delta seconds or an HTTP date
        Header h = resp.getFirstHeader("Retry-After");
        if (h != null) {
            int delta = CoreUtils.parseInt(h.getValue());
            if (delta >= 0)
                return (delta >= 0 && delta < 3600 ? delta : 0) * 1000L;
            else {
                // A negative parse result is read as an HTTP date, and the delay is the time until
                // that date, clamped to 0 for past dates; a value that is no date gives 0 too.
                Date date = DateUtils.parseDate(h.getValue());
                return date == null ? 0L : Math.max(0L, date.getTime() - System.currentTimeMillis());
            }
        }

        // "X-Ratelimit-Reset" holds the reset time in epoch seconds
        h = resp.getFirstHeader("X-Ratelimit-Reset");
        if (h != null) {
            // Epoch seconds become milliseconds in long arithmetic. A reset 10 seconds ahead gives
            // about 10000, and a past reset gives 0.
            long ms = CoreUtils.parseInt(h.getValue()) * 1000L;
            return Math.max(0L, ms - System.currentTimeMillis());
        }

        return 0L;
    }

    /**
     * Decodes the whole body as DEFAULT_CHARSET rather than the response charset. When a name
     * repeats, put keeps the last value.
     */
    private final JsonNode parseForm() throws IOException {
        List<NameValuePair> params = URLEncodedUtils.parse(CoreUtils.bytesToString(body.peek(-1), body.size()), CoreUtils.DEFAULT_CHARSET);
        ObjectNode ret = new ObjectNode(CoreUtils.JSON_MAPPER.getNodeFactory());
        for (NameValuePair p : params)
            ret.put(p.getName(), p.getValue());
        CoreUtils.closeQuietly(body);
        return ret;
    }

    /**
     * Wraps the decoded text in a one-element array. Callers pass 0 to read the full text and 2048
     * to take an error snippet.
     */
    private final ArrayNode readPrefix(int max) throws IOException {
        ArrayNode array = CoreUtils.JSON_MAPPER.createArrayNode();
        InputStreamReader r = new InputStreamReader(body, charset);
        array.add(CoreUtils.readText(r, max));
        CoreUtils.closeQuietly(r);
        return array;
    }

    /**
     * Lines that are empty or only whitespace are skipped; the other lines are kept untrimmed.
     */
    private final ArrayNode readLines() throws IOException {
        ArrayNode array = CoreUtils.JSON_MAPPER.createArrayNode();
        BufferedReader reader = new BufferedReader(new InputStreamReader(body, charset));
        String line;
        while ((line = reader.readLine()) != null)
            if (line.trim().length() > 0)
                array.add(line);
        CoreUtils.closeQuietly(reader);
        return array;
    }

    /**
     * Each non-blank line becomes an array of its comma-separated fields.
     */
    private final ArrayNode readCsv() throws IOException {
        ArrayNode array = CoreUtils.JSON_MAPPER.createArrayNode();
        BufferedReader reader = new BufferedReader(new InputStreamReader(body, charset));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().length() == 0)
                continue;

            String[] split = line.split(",");
            // String.split drops trailing empty strings, so "a,,b," gives ["a","","b"] and a line
            // of only commas gives length 0 and is skipped.
            if (split.length == 0)
                continue;

            ArrayNode row = CoreUtils.JSON_MAPPER.createArrayNode();
            for (String e : split)
                row.add(e);

            array.add(row);
        }

        CoreUtils.closeQuietly(reader);
        return array;
    }

    /**
     * The body is closed even if parsing throws.
     */
    private final JsonNode readYaml() throws IOException {
        try {
            return YamlParser.parse(body);
        } finally {
            CoreUtils.closeQuietly(body);
        }
    }

    /**
     * StAX and factory errors are rethrown as IOException so callers deal with a single exception
     * type; the body is always closed afterwards.
     */
    private final JsonNode readXml() throws IOException {
        try {
            return readXmlStream(XmlReaderFactory.getInputFactory().createXMLStreamReader(body));
        } catch (XMLStreamException ex) {
            throw new IOException(ex);
        } catch (FactoryConfigurationError ex) {
            throw new IOException(ex);
        } finally {
            CoreUtils.closeQuietly(body);
        }
    }

    /**
     * Walks the StAX events with myNode as a cursor: a start element adds a child and descends
     * into it, an end element climbs back to the parent, and text is added as "#text" children.
     * Comments and processing instructions are ignored, and the walk returns at END_DOCUMENT.
     */
    private final JsonNode readXmlStream(XMLStreamReader t) throws IOException, XMLStreamException {
        JsonNodeBuilder topNode = new JsonNodeBuilder();
        JsonNodeBuilder myNode = topNode;

        while (true) {
            switch (t.next()) {
                case XMLStreamConstants.END_DOCUMENT:
                    return topNode.toJsonNode();

                case XMLStreamConstants.START_ELEMENT:

                    // The new element becomes the cursor, so its attributes and text attach under
                    // it.
                    myNode = myNode.addChild(t.getPrefix(), t.getLocalName(), null);

                    for (int a = 0; a < t.getAttributeCount(); a++)
                        myNode.addChild(t.getAttributePrefix(a), '@' + t.getAttributeLocalName(a), t.getAttributeValue(a));

                    break;

                case XMLStreamConstants.END_ELEMENT:
                    myNode = myNode.parent;
                    break;

                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    // Adjacent text chunks are merged into one "#text" child by addChild.
                    myNode.addChild(null, "#text", t.getText());
                    break;
            }
        }
    }

    /**
     * A mutable tree in which a node with non-null text is a leaf; otherwise it holds ordered
     * children. The parent link lets the parsers climb back up at each end element.
     */
    private static class JsonNodeBuilder {

        private JsonNodeBuilder parent;

        // Composite node
        private LinkedList<JsonNodeBuilder> children;

        // Local properties
        private String name;
        /**
         * Set once a child name repeats; the children are then emitted as an array of single-key
         * objects so that duplicate names are not lost.
         */
        private boolean arrayMode;
        private String text;

        /**
         * Holds the child names seen so far; it becomes null once arrayMode is set, because no
         * further tracking is needed.
         */
        private HashSet<String> seenNames;

        /**
         * Returns the node that was created, or the existing text node that absorbed the text, so
         * callers can descend into it.
         */
        private final JsonNodeBuilder addChild(String namespace, String name, String text) {

            // Optimization: use original node for text appending
            if (children != null && children.size() > 0 && namespace == null
                    && name.equals("#text")) {
                JsonNodeBuilder last = children.getLast();
                // Merges with the previous text child only, so "a" followed by "b" gives one
                // "#text" child holding "ab".
                if (last.name.equals("#text")) {
                    last.text += text;
                    return last;
                }
            }

            // Make absolute for namespaces
            if (!CoreUtils.isEmpty(namespace)) {
                // The namespace is folded into the name, so prefix "x" turns "@id" into "@x:id"
                // and "item" into "x:item".
                if (name.charAt(0) == '@')
                    name = '@' + namespace + ':' + name.substring(1);
                else
                    name = namespace + ':' + name;
            }

            if (children == null)
                children = new LinkedList<>();

            // See if it can be an array
            if (!arrayMode && seenNames == null)
                seenNames = new HashSet<>();

            // Children "a", "b", "a": the third child switches the node to arrayMode, and every
            // child, including the earlier ones, is then emitted in array form.
            if (seenNames != null && seenNames.contains(name)) {
                arrayMode = true;
                seenNames = null;
            }

            if (seenNames != null)
                seenNames.add(name);

            // Add child
            JsonNodeBuilder newNode = new JsonNodeBuilder();
            newNode.name = name;
            newNode.text = text;
            newNode.parent = this;

            children.add(newNode);
            return newNode;
        }

        /**
         * A leaf gives a TextNode and a node without children gives NullNode.
         * <r><a>1</a><a>2</a></r> yields {"r":[{"a":{"#text":"1"}},{"a":{"#text":"2"}}]}.
         */
        private final JsonNode toJsonNode() {
            if (text != null)
                return new TextNode(text);

            if (children == null)
                return NullNode.instance;

            if (arrayMode) {
                ArrayNode array = CoreUtils.JSON_MAPPER.createArrayNode();
                for (JsonNodeBuilder e : children) {
                    ObjectNode tmp = CoreUtils.JSON_MAPPER.createObjectNode();
                    tmp.set(e.name, e.toJsonNode());
                    array.add(tmp);
                }
                return array;
            } else {
                ObjectNode obj = CoreUtils.JSON_MAPPER.createObjectNode();
                for (JsonNodeBuilder e : children)
                    obj.set(e.name, e.toJsonNode());
                return obj;
            }
        }
    }

    /**
     * TagSoup's SAX parser accepts malformed HTML and reports it as well-formed events, which
     * XmlSaxHandler folds into the same tree that readXmlStream builds.
     */
    private final JsonNode readHtml() throws IOException {
        SAXParserFactory factory = new SAXFactoryImpl();
        SAXParser sp;
        XmlSaxHandler handler;
        JsonNodeBuilder topNode = new JsonNodeBuilder();

        try {
            sp = factory.newSAXParser();
            handler = new XmlSaxHandler(topNode);
            sp.parse(body, handler);
        } catch (SAXException ex) {
            throw new IOException(ex);
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex);
        } finally {
            CoreUtils.closeQuietly(body);
        }

        return topNode.toJsonNode();
    }

    /**
     * Keeps node as the cursor, descending on each start element and climbing on each end element.
     */
    private static class XmlSaxHandler extends DefaultHandler {

        private JsonNodeBuilder node;

        XmlSaxHandler(JsonNodeBuilder node) {
            this.node = node;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // The prefix is taken from the qualified name: "svg:rect" with local name "rect" gives
            // "svg". Unprefixed names pass an empty string.
            String nsPrefix = "";
            if (qName.endsWith(':' + localName))
                nsPrefix = qName.substring(0, qName.length() - localName.length() - 1);

            node = node.addChild(nsPrefix, localName, null);

            for (int i = 0; i < attributes.getLength(); i++) {
                nsPrefix = "";
                qName = attributes.getQName(i);
                localName = attributes.getLocalName(i);

                if (qName.endsWith(':' + localName))
                    nsPrefix = qName.substring(0, qName.length() - localName.length() - 1);

                node.addChild(nsPrefix, '@' + localName, attributes.getValue(i));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            node = node.parent;
        }

        @Override
        public void characters(char[] data, int index, int length) throws SAXException {
            // SAX may split one text run across several callbacks; addChild merges them into one
            // "#text" child.
            node.addChild(null, "#text", new String(data, index, length));
        }
    }

    /**
     * Writes the first 200 bytes of the body, or the whole body when full is true, into a "RAW"
     * section of the trace.
     */
    public void writeRaw(TraceLogger rs, boolean full) {
        rs.beginGroup("RAW");
        byte[] prefix = body.peek(full ? -1 : 200);
        rs.add("raw", CoreUtils.bytesToString(prefix, prefix.length));
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public long getRequestTime() {
        return requestTime;
    }

    /**
     * Throws for a deferred body that has not been parsed yet; use materializeJson for that case.
     */
    public JsonNode getJson() throws AuthException {
        if (deferred && json == null)
            throw new RuntimeException("This driver is trying to materialize JSON on a streamed interface. Please call support.");
        return json;
    }

    /**
     * Parses a deferred body once and clears deferred, so later calls to getJson succeed. IO
     * failures are wrapped by ExceptionFactory.wrap, and protobuf still throws a RuntimeException
     * from parseDeferred.
     */
    public JsonNode materializeJson() throws AuthException {
        if (deferred && json == null) {
            try {
                parseDeferred();
            } catch (IOException ex) {
                throw ExceptionFactory.wrap(ex);
            }

            deferred = false;
        }

        return json;
    }

    public ResponseFormat getFormat() {
        return parsedFormat;
    }

    public ResponseBody getBody() {
        return body;
    }

    /**
     * Reads the same body stream that parsing uses, and the eager XML path has already consumed
     * and closed it, so this fits deferred XML.
     */
    public XMLStreamReader openXmlReader() throws XMLStreamException {
        return XmlReaderFactory.getInputFactory().createXMLStreamReader(body);
    }

    /**
     * Returns 0 when there is no body.
     */
    public int getBodySize() {
        return body == null ? 0 : body.size();
    }

    /**
     * Milliseconds worked out once by retryDelay in the constructor.
     */
    public Charset getEncoding() {
        return charset;
    }

    public long getRetryDelay() {
        return retryAfterMillis;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(protocolVersion).append(' ').append(statusCode).append(' ');
        if (reasonPhrase != null)
            buffer.append(reasonPhrase);
        return buffer.toString();
    }

    /**
     * Sets a marker that nothing here reads except isFlagged.
     */
    public void flag() {
        flagged = true;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
