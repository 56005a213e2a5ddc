/*
 * Sends SQL-driver requests to a REST service over HTTP, and keeps the per-connection state those
 * requests need: options, the authentication scheme, counters and debug recording. Callers build
 * addresses with buildUriBuilder or createUriBuilder and send them through execute or executeGet,
 * which both run doExecute. doExecute applies auth headers, sends the request through a lazily
 * built HTTP client or replays it from a file or resource, and may record snapshots and events. It
 * then asks the connection to classify the response and retries, resets or re-authenticates within
 * a time budget before parsing rows into a ResultState. Counters live in local fields until
 * authenticate acquires a pooled AbstractSession; after that they are forwarded to it. Most
 * metadata and DDL methods return empty or null values, or throw unsupported errors, for
 * subclasses to override.
 */
package com.ibm.fluidquery.eloquaphoenix.api;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import com.ibm.fluidquery.eloquaphoenix.api.auth.AuthScheme;
import com.ibm.fluidquery.eloquaphoenix.api.core.CharsetUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.HttpClientConfigurer;
import com.ibm.fluidquery.eloquaphoenix.api.core.CoreUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.HttpUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.PlaybackResponse;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestEvent;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseAction;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseBody;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseOutcome;
import com.ibm.fluidquery.eloquaphoenix.api.core.TraceLogger;
import com.ibm.fluidquery.eloquaphoenix.api.io.ColumnDefinition;
import com.ibm.fluidquery.eloquaphoenix.api.io.ExecutionContext;
import com.ibm.fluidquery.eloquaphoenix.api.io.RecordSet;
import com.ibm.fluidquery.eloquaphoenix.api.io.ResultCursor;
import com.ibm.fluidquery.eloquaphoenix.api.io.RowSource;
import com.ibm.fluidquery.eloquaphoenix.api.io.SqlStatement;
import com.ibm.fluidquery.eloquaphoenix.api.io.TableDefinition;
import com.ibm.fluidquery.eloquaphoenix.api.io.XmlReaderFactory;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.DriverRegistry;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ForeignKeyDefinition;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.MetadataField;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.props.AuthSchemeRegistry;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.eloquaphoenix.api.query.Query;
import com.ibm.fluidquery.eloquaphoenix.api.query.QueryPlan;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ResponseParser;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ResultState;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrConnection;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrContext;
import com.ibm.fluidquery.eloquaphoenix.sql.ConfigLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Subclasses must supply toNativeQuery, and may hook into each request through beforeRequest and
 * afterResponse; doExecute casts this to ZephyrContext when it parses rows.
 */
public abstract class Session extends XmlReaderFactory {

    /**
     * Session-level options; these give the URI parts, retry count, timeout, debug directories and
     * authentication method, while configOptions on the superclass holds the config-level set.
     */
    private final ConnectionOptions props;


    /**
     * Built on the first getHttpClient call and then reused for this session's lifetime; it stays
     * null while every request is replayed from files or resources.
     */
    private CloseableHttpClient httpClient = null;

    /**
     * Set only by openSession when a session pool exists; while it is null, each counter method
     * below works on this object's own fields instead of forwarding.
     */
    protected AbstractSession delegate;


    /**
     * The superclass receives the connection, context and registry first, so connection and
     * configOptions are usable by the time the rest of this constructor runs.
     */
    public Session(DriverBase connection,ExecutionContext context,ConnectionOptions sessionProps,ConnectionOptions configProps,DriverRegistry registry) {
        super(connection,context,registry);
        this.props = sessionProps;
        super.configOptions = configProps;
        // The event list exists only when recordrestevents is true; doExecute checks it for null
        // before adding an event, so recording costs nothing when it is off.
        recordedEvents = (props.getBoolean("recordrestevents").booleanValue() ? new ArrayList<RequestEvent>() : null);
        String dir = props.getString("debugrecord");
        // An empty debugrecord option leaves the directory null, which turns snapshot recording
        // off; debugplayback works the same way for replay.
        this.debugRecordDir = (dir.isEmpty() ? null : new File(dir));
        dir = props.getString("debugplayback");
        this.debugPlaybackDir = (dir.isEmpty() ? null : new File(dir));

        // Authentication
        AuthSchemeRegistry authReg = DriverRegistry.getAuthSchemes(connection.getDriverName());
        String authName = null;
        // When no authenticationmethod option is present, null is passed to getScheme, and the
        // registry's answer for null becomes the scheme.
        if (props.contains("authenticationmethod"))
            authName = sessionProps.getString("authenticationmethod");
        this.authenticator = authReg.getScheme(authName);
    }

    // Open/Close/HTTP Client

    private final void openSession() {
        // Only one pooled delegate may be held: a second open with a delegate already set throws
        // the factory error for code 9505.
        if (delegate != null)
            throw getExceptionFactory().fromCode(9505);
        if (logger.isLoggable(Level.FINE))
            logger.begin().add("ServerName",getSessionOptions().getString("serverName"))
                    .add("SessionOptionsString",getSessionOptions().toOptionsString())
                    .add("ConfigOptionsString",getConfigOptions().toOptionsString())
                    .write(Level.FINE,getClass().getName()+".open");
        try {
            // openCount is incremented on the local field directly, even though delegate is now
            // non-null and later counter calls will go to it.
            delegate = provider.getSessionPool().acquire(this);
            openCount++;
        } catch (AuthException ae) {
            // Pool acquisition failures with code 9900 are rethrown with SQL state 08S01, which
            // the log message names a communication link failure; every other AuthException
            // propagates unchanged.
            if (ae.getErrorCode() == 9900) {
                if (logger.isLoggable(Level.CONFIG))
                    logger.log(Level.CONFIG, "ZephyrSession.open", "Rethrowing IO Exception as a comm link failure (08S01)");
                throw getExceptionFactory().withSqlState(ae, ae.getMessage(), "08S01", ae.getErrorCode());
            }
            throw ae;
        }
    }

    /**
     * The order matters: credentials come first, then the pool is joined (only when one exists),
     * then notifyOpen, which tells the delegate only if openSession set one.
     */
    public final void authenticate() {
        authenticator.authenticate(this);
        if (provider.getSessionPool() != null)
            openSession();
        notifyOpen();
    }

    /**
     * Reached from resetSession for a re-authentication request without a delegate; it calls the
     * scheme's refresh instead of a full authenticate and does not touch the pool.
     */
    private final void reauthenticate() {
        authenticator.refresh(this);
        notifyOpen();
    }

    /**
     * Hands this session back to the pool if there is one, then notifies the delegate; the
     * delegate field itself is left set.
     */
    public final void release() {
        if (provider.getSessionPool() != null) {
            provider.getSessionPool().release(this);
        }
        notifyClose();
    }

    @Override
    public void notifyOpen() {
        if (delegate != null) {
            delegate.sessionOpened(this);
        }
    }

    @Override
    public void notifyClose() {
        if (delegate != null) {
            delegate.sessionClosed(this);
        }
    }

    /**
     * Synchronized so that concurrent first requests build a single client; an IOException while
     * the connection options are applied is turned into an I/O AuthException and no client is
     * stored.
     */
    public synchronized CloseableHttpClient getHttpClient() {
        if (httpClient == null) {
            // Set up HTTP Client
            HttpClientBuilder builder = HttpClientBuilder.create();
            try {
                HttpClientConfigurer configure = new HttpClientConfigurer(super.connection,props);
                configure.configure(builder);
            } catch (IOException ioe) {
                throw ExceptionFactory.ioError(ioe,"Problem building HTTP Client");
            }
            httpClient = builder.build();
        }
        return httpClient;
    }

    @Override
    public ExceptionFactory createExceptionFactory() {
        return new ExceptionFactory(super.connection.getDriverName(), getTracer());
    }

    @Override
    public final DriverBase getConfig() {
        return super.connection;
    }

    @Override
    public final ConnectionOptions getSessionOptions() {
        return props;
    }

    public final ConnectionOptions getConfigOptions() {
        return super.configOptions;
    }

    public boolean isUppercaseIdentifiers() {
        // Read from the config-level options, not the session options held in props.
        return super.configOptions.getBoolean("uppercaseidentifiers");
    }

    // Transaction Methods

    @Override
    public void addRowsFetched(int rowsFetched) {
        // The int count is widened to long and added either here or on the delegate; the other
        // depth and pending-op counters below follow the same either-or rule.
        if (delegate == null)
            this.rowsFetched += rowsFetched;
        else
            delegate.addRowsFetched(rowsFetched);
    }

    @Override
    public void incrementBatchDepth() {
        if (delegate == null)
            batchDepth++;
        else
            delegate.incrementBatchDepth();
    }

    @Override
    public void decrementBatchDepth() {
        if (delegate == null)
            batchDepth--;
        else
            delegate.decrementBatchDepth();
    }

    @Override
    public void setBatchDepth(int batchDepth) {
        if (delegate == null)
            this.batchDepth = batchDepth;
        else
            delegate.setBatchDepth(batchDepth);
    }

    @Override
    public void incrementPendingOps() {
        if (delegate == null)
            pendingOps++;
        else
            delegate.incrementPendingOps();
    }

    @Override
    public void decrementPendingOps() {
        if (delegate == null)
            pendingOps--;
        else
            delegate.decrementPendingOps();
    }

    @Override
    public void setPendingOps(int pendingOps) {
        if (delegate == null)
            this.pendingOps = pendingOps;
        else
            delegate.setPendingOps(pendingOps);
    }

    @Override
    public void incrementTransactionDepth() {
        if (delegate == null)
            transactionDepth++;
        else
            delegate.incrementTransactionDepth();
    }

    @Override
    public void decrementTransactionDepth() {
        if (delegate == null)
            transactionDepth--;
        else
            delegate.decrementTransactionDepth();
    }

    @Override
    public void setTransactionDepth(int transactionDepth) {
        if (delegate == null)
            this.transactionDepth = transactionDepth;
        else
            delegate.setTransactionDepth(transactionDepth);
    }

    // SessionMethods

    @Override
    public void applyWindow(Query q,int startRow,int rowCount) {
        // startRow and rowCount are wrapped unchanged, with no range check, and the window
        // replaces whatever the query held.
        q.setWindow(new PageWindow(startRow,rowCount));
    }

    @Override
    public int getColumnSize(int column) {
        // Base behaviour reports 0 for every column; subclasses override it with real sizes.
        return 0;
    }

    @Override
    public RowSource openRowSource(RowSource.Kind operations) throws AuthException {
        // Base sessions open no row source; the null return is for subclasses to replace.
        return null;
    }

    @Override
    public abstract String toNativeQuery(Query q) throws AuthException;

    @Override
    public RecordSet findRecords(TableMetadata tableRef,ColumnMetadata[] clauseColumns,Object[] equalityValues) throws AuthException {
        // No lookup support in the base class; null is returned whatever the arguments.
        return null;
    }

    // SessionGettersAndSetters

    public int setFetchSize(int fetchSize) {
        // Stores the value as given, zero or negative included, and returns it so the assignment
        // can be chained.
        return (this.fetchSize = fetchSize);
    }

    public int getFetchSize() {
        return fetchSize;
    }

    @Override
    public void recordOutcome(boolean success) {
        // Without a delegate, an outcome bumps openCount; success and failure counts are kept on
        // this object whether or not a delegate exists.
        if (delegate == null)
            openCount++;
        else
            delegate.recordOutcome(success);

        if (success)
            successCount++;
        else
            failureCount++;
    }

    @Override
    public int getOpenCount() {
        // Reads come from the delegate whenever one is set, so the values reflect pooled state
        // rather than these local fields.
        return delegate == null ? openCount : delegate.getOpenCount();
    }

    @Override
    public void setOpenCount(int openCount) {
        if (delegate == null)
            this.openCount = openCount;
        else
            delegate.setOpenCount(openCount);
    }

    @Override
    public int getSuccessCount() {
        // Always local: recordOutcome updates this field even when other counters are forwarded.
        return successCount;
    }

    @Override
    public int getFailureCount() {
        return failureCount;
    }

    @Override
    public long getRowsFetched() {
        return delegate == null ? rowsFetched : delegate.getRowsFetched();
    }

    @Override
    public void setRowsFetched(long rowsFetched) {
        if (delegate == null)
            this.rowsFetched = rowsFetched;
        else
            delegate.setRowsFetched(rowsFetched);
    }

    @Override
    public int getBatchDepth() {
        return delegate == null ? batchDepth : delegate.getBatchDepth();
    }

    @Override
    public int getPendingOps() {
        return delegate == null ? pendingOps : delegate.getPendingOps();
    }

    @Override
    public int getTransactionDepth() {
        return delegate == null ? transactionDepth : delegate.getTransactionDepth();
    }

    @Override
    public String getDescription() {
        return super.connection.getDescription();
    }

    @Override
    public String getDefaultSchema() {
        // No default schema at this level; subclasses that have one override this.
        return null;
    }

    /**
     * The sessions of one pool (one connection) number their snapshots on from one another under
     * one snapshot id: the pool's count and id are taken before an exchange and handed back after.
     */
    private void shareSnapshots(boolean handBack) {
        AbstractSessionFactory pool = getExecutionContext().getSessionPool();
        if (pool == null)
            return;
        if (handBack) {
            pool.snapshotCounter = snapshotCounter;
            pool.snapshotId = snapshotId;
        } else {
            snapshotCounter = pool.snapshotCounter;
            snapshotId = pool.snapshotId;
        }
    }

    public final List<RequestEvent> getRecordedEvents() {
        // Returns the live list, or null when recording is off; doExecute appends to it while
        // holding the list's own lock.
        return recordedEvents;
    }

    // Client Method Super Calls

    @Override
    public TableMetadata[] getTables() throws AuthException {
        // Base sessions expose no tables; one shared empty array is returned instead of a new one
        // each time.
        return EMPTY_TABLES;
    }

    @Override
    public void refreshTable(TableMetadata t) throws AuthException {
    }

    @Override
    public int executeUpdate(SqlStatement sql) throws AuthException {
        // Updates are refused with the code 9073 error unless a subclass overrides this.
        throw getExceptionFactory().fromCode(9073);
    }

    @Override
    public long getRowCount(TableMetadata tableRef) {
        // Reports -1 instead of a counted value.
        return -1L;
    }

    @Override
    public HashMap<String,Integer> createTable(TableDefinition tableDef) throws AuthException {
        throw ExceptionFactory.unsupported("CREATE TABLE");
    }

    @Override
    public HashMap<String,Integer> dropTable(TableMetadata tableRef,boolean cascade) throws AuthException {
        throw ExceptionFactory.unsupported("DROP TABLE");
    }

    @Override
    public HashMap<String,Integer> addColumn(TableMetadata tableRef,ColumnDefinition col,int key) throws AuthException {
        throw ExceptionFactory.unsupported("ALTER TABLE ADD COLUMN");
    }

    @Override
    public HashMap<String,Integer> dropColumn(MetadataField colRef) throws AuthException {
        throw ExceptionFactory.unsupported("ALTER TABLE DROP COLUMN");
    }

    @Override
    public HashMap<String,Integer> addForeignKey(TableMetadata tableRef, MetadataField forKey, ForeignKeyDefinition pkRef) throws AuthException {
        throw ExceptionFactory.unsupported("ALTER TABLE ADD FOREIGN KEY");
    }

    @Override
    public long getServerTime() throws AuthException {
        // Uses this machine's clock; the server is not asked.
        return System.currentTimeMillis();
    }

    @Override
    public ResultCursor openCursor(TableMetadata tableRef, QueryPlan plan, long recordCount) throws AuthException {
        // No cursor at this level; subclasses provide one.
        return null;
    }

    /**
     * Chosen once in the constructor; doExecute asks it to add headers before each send and after
     * each reset, and passes it every attempt's response through handleResponse.
     */
    private final AuthScheme authenticator;

    /**
     * Null when recordrestevents is off; otherwise doExecute appends one RequestEvent per attempt.
     */
    private final ArrayList<RequestEvent> recordedEvents;
    /**
     * Shared by recording and replay: the first replayed response supplies it, and recording
     * creates a random UUID when the counter is still 0.
     */
    private String snapshotId;
    private final File debugRecordDir;
    private final File debugPlaybackDir;
    /**
     * Advanced once per replayed and once per recorded request; its value names the snapshot
     * files, so replay reads files in the order recording wrote them.
     */
    private int snapshotCounter = 0;

    private static final TableMetadata[] EMPTY_TABLES = new TableMetadata[0];

    public static final int FLAG_2 = 2;

    public static final int FLAG_4 = 4;

    private int fetchSize = 0;

    /**
     * openCount counts request attempts and pool opens, while successCount and failureCount count
     * recorded outcomes.
     */
    private int openCount = 0;
    private int successCount = 0;
    private int failureCount = 0;

    private long rowsFetched = 0L;

    private int batchDepth = 0;

    private int pendingOps = 0;

    private int transactionDepth = 0;

    // Time of the last (re)authentication; used so that concurrent failures reset the session only once
    private long lastAuthTime = 0L;

    // Request construction/verification methods

    public final URI buildUri(String path,List<NameValuePair> params) throws URISyntaxException {
        // Passing null settings makes buildUriBuilder fall back to the current context's settings.
        URIBuilder uriBld = buildUriBuilder(path, params, null);
        return uriBld.build();
    }

    public final URIBuilder buildUriBuilder(CharSequence path, List<NameValuePair> params, SessionSettings sessionSettings) throws URISyntaxException {
        ConnectionOptions sessionProps = getSessionOptions();

        // encryptionmethod supplies the scheme name that createUriBuilder recognises ("SSL" or
        // "noEncryption"); portNumber may be null, which createUriBuilder treats as no port.
        String scheme = sessionProps.getString("encryptionmethod");
        Integer port = sessionProps.getInteger("portNumber");

        boolean zephyrConnection = true;
        // Settings from the current context are used only when the caller gave none.
        if (sessionSettings == null && getCurrentContext() != null)
            sessionSettings = getCurrentContext().getSettings();
        String host = null;
        String serverPath = sessionProps.getString("serverpath");
        // A Zephyr connection's base URL takes priority as host; if that URL is null,
        // zephyrConnection becomes false and the prefix check below is skipped.
        if (super.connection instanceof ZephyrConnection) {
            host = super.connection.getBaseUrl();
            zephyrConnection = host != null;
        }

        // The host comes from the serverName option, then from the settings; with neither, the
        // path itself becomes the host with an empty scheme. For example, path "res:/data/x.json"
        // then becomes scheme "res", host "data" and path "/x.json".
        if (host == null) {
            host = sessionProps.getString("serverName");
            if (sessionSettings != null && host == null)
                host = sessionSettings.getServerName();
            if (host == null) {
                scheme = "";
                host = path.toString();
                serverPath = null;
                path = null;
            }
        }
        // An explicit "https:" or "http:" prefix on the base URL overrides the encryptionmethod
        // option.
        if (zephyrConnection) {
            if (host.startsWith("https:"))
                scheme = "SSL";
            if (host.startsWith("http:"))
                scheme = "noEncryption";
        }

        return createUriBuilder(scheme, host, port, serverPath, path, params);
    }

    /**
     * A null port becomes 0, and the default port of the chosen protocol (443 for "SSL", 80 for
     * "noEncryption") is also reset to 0 so it is left out; any other scheme value gives "file".
     */
    public static final URIBuilder createUriBuilder(String scheme, String host, Integer port, String resource, CharSequence id, List<NameValuePair> optionParams) throws URISyntaxException {
        if (port == null)
            port = 0;
        String hyperlinkProtocol;
        if ("SSL".equals(scheme)) {
            hyperlinkProtocol = "https";
            if (port == 443)
                port = 0;
        } else if ("noEncryption".equals(scheme)) {
            hyperlinkProtocol = "http";
            if (port == 80)
                port = 0;
        } else
            hyperlinkProtocol = "file";

        if (host == null)
            host = "";
        String serverName;
        // An "https:" or "http:" prefix is only stripped and keeps the protocol from the scheme
        // argument, while "file:" and "res:" also replace the protocol.
        if (host.length() > 0) {
            if (host.startsWith("https:")) {
                host = host.substring(6);

            } else if (host.startsWith("http:")) {
                host = host.substring(5);
            } else if (host.startsWith("file:")) {
                hyperlinkProtocol = "file";
                host = host.substring(5);
            } else if (host.startsWith("res:")) {
                hyperlinkProtocol = "res";
                host = host.substring(4);
            }
        }
        // Strip leading slashes, then split off any path that follows the host
        serverName = HttpUtils.trimLeading(host,'/');
        // A path after the host replaces the resource argument: host "h/v2" with serverpath "/api"
        // yields server "h" and resource "/v2".
        int n = serverName.indexOf('/');
        if (n > -1) {
            resource = serverName.substring(n);
            serverName = serverName.substring(0, n);
        }

        // The resource is normalised to start with a slash, so a null resource becomes "/" and
        // "api" becomes "/api".
        if (resource == null)
            resource = "/";
        else if (!resource.startsWith("/"))
            resource = "/".concat(resource);

        CharSequence hyperlinkValue;
        // Joins resource and id with exactly one slash: "/api/" with "/items", "/api" with "items"
        // and "/api/" with "items" all give "/api/items". A null id keeps the resource, and an
        // empty id with "/api" gives "/api/".
        if (resource.endsWith("/") && id != null && id.length() > 0 && id.charAt(0) == '/')
            hyperlinkValue = resource.concat(id.toString().substring(1));
        else if (id == null)
            hyperlinkValue = resource;
        else if (resource.endsWith("/") || (id.length() > 0 && id.charAt(0) == '/'))
            hyperlinkValue = resource.concat(id.toString());
        else
            hyperlinkValue = resource.concat("/").concat(id.toString());

        URIBuilder uriBld = new URIBuilder();
        uriBld.setScheme(hyperlinkProtocol);
        uriBld.setHost(serverName);
        uriBld.setPath(hyperlinkValue.toString());
        // A zero port, whether unset or dropped as the default, is left off the URI.
        if (port > 0)
            uriBld.setPort(port);
        // When supplied, the parameters replace the builder's query parameters.
        if (optionParams != null)
            uriBld.setParameters(optionParams);
        return uriBld;
    }

    // Request execution methods

    public final CharsetUtils execute(HttpRequestBase req, RequestKind op, ResultState state,String uri) throws AuthException {
        // The request is released in finally, so this holds whether doExecute returns content or
        // throws.
        try {
            return doExecute(req, op, state, false, ResponseFormat.AUTO,uri);
        } finally {
            HttpUtils.release(req);
        }
    }

    public final CharsetUtils execute(HttpRequestBase req,RequestKind operation,ResultState state,ResponseFormat parseMode,String uri) throws AuthException {
        try {
            return doExecute(req,operation,state,false,parseMode,uri);
        } finally {
            HttpUtils.release(req);
        }
    }

    /**
     * Runs as a SELECT with no ResultState, so no rows are parsed, and with closeResponse true for
     * the shared response body.
     */
    public final CharsetUtils executeGet(HttpGet req, ResponseFormat parseMode,String uri) throws AuthException {
        try {
            return doExecute(req,RequestKind.SELECT,null,true,parseMode,uri);
        } finally {
            HttpUtils.release(req);
        }
    }

    private final CharsetUtils doExecute(HttpRequestBase req, RequestKind op, ResultState result, boolean closeResponse, ResponseFormat parseMode,String uri) throws AuthException {
        long seenAuthTime;
        // The auth time is taken before any attempt; resetSession compares against it so that a
        // re-authentication done by another request since then is not repeated.
        if (delegate == null)
            seenAuthTime = lastAuthTime;
        else
            seenAuthTime = delegate.getLastAuthTime();

        // Apply authentication information to all requests
        authenticator.applyAuthHeaders(this, req,op);
        beforeRequest(req,op);

        CloseableHttpResponse response = null;
        RequestEvent rec = null;
        final TraceLogger tracer = getTracer();

        IOException cause = null;

        // Extract configuration values, calculate processing times and retries
        final ExceptionFactory exceptions = getExceptionFactory();
        boolean retry = false;
        int offset;
        // A LOGIN gets one retry (two attempts); other requests use wsretrycount. The time budget
        // is fixed here: wsretrycount 3 with wstimeout 30 gives (3+1)*30*1000 = 120000 ms, even if
        // a later action changes retryCount.
        int retryCount = op == RequestKind.LOGIN ? 1 : getSessionOptions().getInteger("wsretrycount").intValue();
        final long retryTime = (retryCount + 1) * getSessionOptions().getInteger("wstimeout").intValue() * 1000L;
        final long retryLimit = System.currentTimeMillis() + retryTime;
        int reauthCount = 0;
        long elapsedTime = 0L;

        // One ResponseBody is shared by every attempt and is passed to both the HTTP client and
        // the playback responses; CharsetUtils later reads the content through it.
        final ResponseBody cachedResponse = new ResponseBody(this,closeResponse);
        // Compressed encodings are always requested; User-Agent is set only when the caller has
        // not set one.
        req.setHeader("Accept-Encoding","gzip,x-gzip,deflate");
        if (req.getFirstHeader("User-Agent") == null)
            req.setHeader("User-Agent","Progress Software " + super.connection.getDriverName() + " Driver");

        // Retry Loop
        
            for(int i =0; i <= retryCount; i++) {
                // The cause and the response are cleared at the start of every attempt, so only the
                // last attempt's IOException reaches checkFailure after the loop, and a connect
                // failure is judged without the previous attempt's (closed) response.
                cause = null;
                response = null;
                try {
                    if (tracer.isLoggable(Level.FINE)) {
                        tracer.begin();
                        logRequest(tracer, op, req);
                        tracer.write(Level.FINE, uri);
                    }

                    elapsedTime = 0L;
                    IOException requestError = null;
                    // Timing covers both sending and recording, so elapsedTime includes any time
                    // spent writing snapshot files.
                    long start = System.currentTimeMillis();
                    try {
                        shareSnapshots(false);
                        // Sources are tried in order: a playback directory, then a missing or
                        // "file" scheme, then "res", and the real HTTP client only when none of
                        // these applies.
                        if (debugPlaybackDir != null) {
                            // File names are a zero-padded three-digit hex counter: counter 0
                            // gives 0x1000, "1000" and then "000"; counter 10 gives "00a".
                            File recordFile = new File(debugPlaybackDir, "snapshot." + Integer.toHexString(0x1000 + snapshotCounter++).substring(1));
                            response = new PlaybackResponse(req, cachedResponse, recordFile,snapshotId);
                            // The first replayed snapshot supplies the id, which is then handed to
                            // each later PlaybackResponse.
                            if (snapshotId == null)
                                snapshotId = ((PlaybackResponse)response).getSnapshotId();
                        } else if (req.getURI().getScheme() == null || req.getURI().getScheme().equals("file")) {
                            // For file URIs the scheme-specific part is used as the path, so
                            // "file:/tmp/a.json" reads "/tmp/a.json".
                            String playbackPath = req.getURI().getSchemeSpecificPart();
                            response = new PlaybackResponse(cachedResponse, PlaybackResponse.Source.FILE, playbackPath);
                        } else if (req.getURI().getScheme().equals("res")) {
                            String resPath = HttpUtils.trimLeading(req.getURI().getSchemeSpecificPart(),'/');
                            response = new PlaybackResponse(cachedResponse,PlaybackResponse.Source.RES, resPath);
                        } else {
                            // Live requests go through the shared client with cachedResponse as
                            // the second argument and a null context.
                            response = getHttpClient().execute(req, cachedResponse, null);
                        }
                        // Recording runs after any source, replay included, and writes an id and
                        // timestamp line, the request line and headers, a blank line, the status
                        // line and response headers, another blank line, and then the body bytes,
                        // all separated by CRLF.
                        if (debugRecordDir != null) {
                            // A new snapshot id is created only for the first recorded request of
                            // this session.
                            if (snapshotCounter == 0)
                                snapshotId = UUID.randomUUID().toString();
                            StringBuilder debugBuffer = new StringBuilder();
                            debugBuffer.append(snapshotId).append(' ');
                            String formattedDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(System.currentTimeMillis()));
                            debugBuffer.append(formattedDate).append("\r\n");
                            debugBuffer.append(req.getMethod()).append(' ').append(req.getURI().toString()).append("\r\n");
                            for (Header header : req.getAllHeaders()) {
                                debugBuffer.append(header.getName()).append('=');
                                if (header.getValue() != null)
                                    debugBuffer.append(header.getValue());
                                debugBuffer.append("\r\n");
                            }
                            debugBuffer.append("\r\n");
                            debugBuffer.append(response.getStatusLine().getStatusCode()).append(' ');
                            debugBuffer.append(response.getStatusLine().getProtocolVersion()).append(' ');
                            debugBuffer.append(response.getStatusLine().getReasonPhrase()).append("\r\n");
                            for (Header header : response.getAllHeaders()) {
                                debugBuffer.append(header.getName()).append('=');
                                if (header.getValue() != null)
                                    debugBuffer.append(header.getValue());
                                debugBuffer.append("\r\n");
                            }
                            debugBuffer.append("\r\n");
                            File recordFile = new File(debugRecordDir, "snapshot." + Integer.toHexString(0x1000 + snapshotCounter++).substring(1));
                            try (FileOutputStream recordOutput = new FileOutputStream(recordFile)) {
                                recordOutput.write(HttpUtils.toBytes(debugBuffer));
                                // The body is read through cachedResponse, the same object
                                // CharsetUtils reads from afterwards.
                                byte[] responseBytes = cachedResponse.peek(-1);
                                recordOutput.write(responseBytes);
                            }
                        }
                    } catch (java.net.ConnectException e) {
                        requestError = e;
                    } catch (IOException ioe) {
                        requestError = ioe;
                        throw ioe;
                    } finally {
                        // The outcome (which also counts the attempt as an open) and elapsed time
                        // are recorded on every attempt, whether it failed or not, before the event
                        // is recorded; an attempt that got a response counts as a success.
                        shareSnapshots(true);
                        recordOutcome(requestError == null);
                        elapsedTime = System.currentTimeMillis() - start;
                        if (recordedEvents != null) {
                            ConfigLoader config = getExecutionContext().getCurrentStatement();
                            // Events are labelled with the current statement's SQL text, or with
                            // "--" followed by the uri when no statement is running.
                            String label = config == null ? "--" + uri : config.getSqlText();
                            // Track Zephyr results if applicable
                            if (result != null) {
                                // Identity descriptors record a window of offset 0 and limit 1;
                                // other results record their current page window, and requests
                                // without a ResultState record 0, 0 and batch index -1.
                                if (result.getSpec().isIdentity())
                                    rec = new RequestEvent(label, req, response, elapsedTime, 0, 1, result.getOffset());
                                else
                                    rec = new RequestEvent(label, req, response, elapsedTime, result.getRequest().start(), result.getRequest().size(), result.getOffset());
                            } else
                                rec = new RequestEvent(label, req, response, elapsedTime, 0, 0, -1);
                            if (requestError != null)
                                rec.setError(requestError);
                            synchronized (recordedEvents) {
                                recordedEvents.add(rec);
                            }
                        }
                    }

                    if (tracer.isLoggable(Level.FINE)) {
                        tracer.begin();
                        // The response is logged with requestError so that a failed connect still
                        // shows its exception class and message.
                        logResponse(tracer, op, response, requestError);
                        tracer.write(Level.FINE, uri);
                    }

                    // Check and wrap responses
                    CharsetUtils content = null;
                    try {
                        if (response != null) {
                            // The response is wrapped only when one exists; a connect failure
                            // while mapping leaves content null, and the outcome is then judged on
                            // null.
                            content = new CharsetUtils(this, req, response, cachedResponse, elapsedTime, parseMode);
                            if (rec != null)  {
                                rec.setContentType(content.getFormat());
                                rec.setEncoding(content.getEncoding());
                            }
                        }
                    } catch (java.net.ConnectException e) {

                    } catch (IOException mapException) {
                        // checkFailure logs the mapping error and throws a mapped exception for
                        // it.
                        checkFailure(req.getURI().toString(),mapException,elapsedTime);
                        throw getExceptionFactory().mapIoError(mapException,"I/O Error in mapping response","[uri=" + req.getURI().toString() + ']',false);
                    }
                    // Process the retry action
                    if (result != null && content != null)
                        result.setContext(content);
                    // Error mappings from the current context's settings take precedence over the
                    // connection's own mappings.
                    HashMap supplemental = null;
                    if (getCurrentContext() != null) {
                        SessionSettings settings = getCurrentContext().getSettings();
                        if (settings != null)
                            supplemental = settings.getErrorMappings();
                    }
                    if (supplemental == null)
                        supplemental = super.connection.getErrorMappings();
                    final ResponseOutcome outcome = super.connection.evaluateResponse(supplemental, op, content);
                    long retryWaitTime = -1;
                    retry = false;
                    ResponseAction status = outcome.getAction();
                    // A login must not trigger another re-authentication
                    if (op == RequestKind.LOGIN && status == ResponseAction.REAUTHENTICATE)
                        status = ResponseAction.FAIL;
                    // A GOODBYE request is treated as OK whatever the response says.
                    if (op == RequestKind.GOODBYE)
                        status = ResponseAction.OK;
                    switch (status) {
                        // Flags the content and does not retry; because the action is not OK, no
                        // rows are parsed and the row count stays 0.
                        case ZERO_ROWS:
                            content.flag();
                            retryCount = 0;
                            break;

                        // Waits as long as the response's retry-after value, or 1 ms when there is
                        // no response.
                        case RETRY_AFTER:
                            retry = true;
                            if (content == null)
                                retryWaitTime = 1;
                            else
                                retryWaitTime = content.getRetryDelay();
                            break;

                        // Only the first attempt may retry, and retryCount drops to 1 so the loop
                        // runs at most twice; a repeat of this action throws.
                        case RETRY_ONCE:
                            if (i == 0) {
                                retry = true;
                                retryCount = 1;
                                if (content == null)
                                    retryWaitTime = 1;
                                else
                                    retryWaitTime = content.getRetryDelay();
                            } else
                                throw buildFailure(op, outcome, content, null, req, uri, result == null ? false : result.getSpec().isIdentity());
                            break;

                        // Exponential backoff with jitter: the wait is 1000*(2^i + random) ms, so
                        // attempt 0 waits 1000 to 2000 ms and attempt 3 waits 8000 to 9000 ms;
                        // retries are capped at 5.
                        case RETRY_GOOGLE:
                            retry = true;
                            retryWaitTime = (long)(1000.0 * (Math.pow(2.0,i) + Math.random()));
                            if (retryCount > 5)
                                retryCount = 5;
                            break;

                        // Exponential backoff of 100*2^i ms capped at 300000: attempt 0 waits 100
                        // ms, attempt 5 waits 3200 ms, and from attempt 12 on (409600 ms) the cap
                        // applies.
                        case RETRY_AWS:
                            retry = true;
                            retryWaitTime = (long)(100.0 * Math.pow(2.0,i));
                            if (retryWaitTime > 300000)
                                retryWaitTime = 300000L;
                            break;

                        case RETRY_FIXED:
                            retry = true;
                            // Uses the context settings' retry delay, or 1000 ms when there is no
                            // context or no settings.
                            retryWaitTime = getCurrentContext() == null ? 1000L : getCurrentContext().getSettings() == null ? 1000L : getCurrentContext().getSettings().getRetryDelay();
                            break;

                        case RESET:
                            // Runs a full authenticate, unless another request has already done
                            // so, and then resends with fresh headers; a LOGIN is not resent, so
                            // it falls through to the return path.
                            resetSession(seenAuthTime,false);

                            if (op == RequestKind.LOGIN)
                                retry = false;
                            else {
                                authenticator.applyAuthHeaders(this,req,op);
                                beforeRequest(req,op);
                                retry = true;
                            }
                            break;

                        case REAUTHENTICATE:
                            // A single refresh is allowed per call; a second REAUTHENTICATE throws
                            // instead of looping.
                            if (reauthCount != 0)
                                throw buildFailure(op, outcome, content, null, req, uri, result == null ? false : result.getSpec().isIdentity());

                            reauthCount = 1;
                            resetSession(seenAuthTime,true);

                            if (op == RequestKind.LOGIN) {
                                retry = false;
                            } else {
                                authenticator.applyAuthHeaders(this,req,op);
                                beforeRequest(req,op);
                                retry = true;
                            }
                            // With no retries configured, the count is raised to 1 so that the
                            // refreshed request is actually resent.
                            if (i == 0 && retryCount == 0)
                                retryCount = 1;
                            break;

                        case OK:
                            retryCount = 0;
                            retry = false;
                            break;

                        // Any action not handled above ends the request with a built failure.
                        default:
                            throw buildFailure(op, outcome, content, null, req, uri, result == null ? false : result.getSpec().isIdentity());
                    }

                    if (retry) {
                        // The deadline is checked before each wait, and the wait is clipped to the
                        // time left: with 5000 ms remaining, an 8000 ms wait becomes 5000 ms.
                        if (System.currentTimeMillis() > retryLimit)
                            throw exceptions.failure(null, "No valid response after maximum retries and maximum wait time have been exceeded.");
                        if (retryWaitTime > 0) {
                            long now = System.currentTimeMillis();
                            if (now + retryWaitTime > retryLimit)
                                retryWaitTime = Math.max(0,retryLimit - now);
                        }
                        if (retryWaitTime > 0) {
                            try {
                                Thread.sleep(retryWaitTime);
                            } catch (InterruptedException ie) {
                                // The interrupt is kept and ends the request instead of retrying.
                                Thread.currentThread().interrupt();
                                throw exceptions.failure(ie, "Interrupted while waiting to retry");
                            }
                        }
                    } else {
                        if (rec != null)
                            rec.setRowCount(1);
                        // The row count is 1 for an OK response without parseable results, the
                        // parsed row count when a ResultState is filled, and 0 for other non-retry
                        // actions.
                        int rowCount = 0;
                        if (outcome.getAction() == ResponseAction.OK) {

                            // Handle responses for REST services
                            rowCount = 1;
                            // Rows are parsed only for an OK response with an unfinished
                            // ResultState; the casts below require this session to be a
                            // ZephyrContext.
                            if (result != null && !result.isDone()) {
                                offset = 0;
                                switch(content.getFormat()) {
                                    case EMPTY:
                                    case MAP:
                                        break;
                                    case CSV:
                                        offset = ResponseParser.loadCsvRows((ZephyrContext) this, result, content);
                                        break;
                                    case XML:
                                    case JSON:
                                        offset = ResponseParser.parseJsonPage((ZephyrContext) this, result, content, response);
                                        // When the table defines a next-page path, the value found
                                        // at that path in the body becomes the result key for
                                        // fetching the next page.
                                        String nextPageKey = result.getSpec().requestSpec().getNextPath();
                                        if (nextPageKey != null) {
                                            String nextPage = HttpUtils.findValue(content.getBody(), nextPageKey);
                                            if (nextPage != null)
                                                result.setKey(HttpUtils.toPageToken(nextPage));
                                        }
                                        break;
                                    case TEXT:
                                        offset = ResponseParser.parseJsonPage((ZephyrContext) this, result, content, response);
                                        break;
                                    default:
                                        // Unknown content types rethrow the content's own error if
                                        // it has one, and otherwise raise a RuntimeException
                                        // naming the type.
                                        if (content.getError() != null)
                                            throw content.getError();
                                        throw new RuntimeException(content.getFormat() + " responses not handled at this time");

                                }
                                // The parser's return value becomes the result's offset for the
                                // next page.
                                result.setOffset(offset);
                                rowCount = result.getRows().size();
                            }
                        }
                        if (rec != null)
                            rec.setRowCount(rowCount);
                        // Only SELECT requests add to the rows-fetched total.
                        if (rowCount > 0 && op == RequestKind.SELECT)
                            setRowsFetched(getRowsFetched() + rowCount);
                        return content;
                    }
                } catch (java.net.ConnectException ce) {
                    // Connect failures and timeouts move straight to the next attempt without
                    // waiting and without checking the deadline.
                    cause = ce;
                    retry = true;
                    continue;
                } catch (java.net.SocketTimeoutException se) {
                    cause = se;
                    retry = true;
                    continue;
                } catch (IOException ioe) {
                    // The cause is kept so that, if this turns out to be the last attempt,
                    // checkFailure reports it after the loop.
                    retry = false;
                    cause = ioe;
                    continue;
                }finally {
                    // Runs on every attempt, even when the response is null; afterResponse is
                    // skipped when the attempt ended in an IOException, and the response is closed
                    // each time.
                    authenticator.handleResponse(this, response, op);
                    if (cause == null)
                        afterResponse(response, op);
                    CoreUtils.closeQuietly(response);
                }

            }

        // Once the attempts are used up, the last I/O cause is thrown through checkFailure; when
        // there is none, a generic failure is thrown.
        if (cause != null)
            checkFailure(req.getURI().toString(), cause, elapsedTime);

        throw exceptions.failure(null, "No valid response after maximum retries has been exceeded.");
    }

    /**
     * Synchronized, and it acts only if the auth time still equals the one the caller saw. If
     * requests A and B both saw 0 and A resets first, lastAuthTime becomes A's time, so B skips
     * the reset and only resends with fresh headers.
     */
    private final synchronized void resetSession(long seenAuthTime,boolean authRequest) {
        if (delegate == null) {
            if (seenAuthTime == lastAuthTime) {
                if (authRequest)
                    reauthenticate();
                else
                    authenticate();
                lastAuthTime = System.currentTimeMillis();
            }
        } else {
            // With a delegate, the credentials are refreshed or re-established directly without
            // reacquiring from the pool; the delegate is told, and its authenticatedAt time is
            // copied into the local field.
            if (seenAuthTime == delegate.getLastAuthTime()) {
                if (authRequest)
                    authenticator.refresh(this);
                else
                    authenticator.authenticate(this);
                delegate.sessionOpened(this);
                lastAuthTime = delegate.getLastAuthTime();
            }
        }
    }

    /**
     * With no content, the failure is built from the I/O path; otherwise it is described from the
     * response. It is logged at CONFIG with status "ConnectException" when there was no response.
     */
    private final AuthException buildFailure(RequestKind operation, ResponseOutcome outcome, CharsetUtils content, IOException e, HttpRequestBase req, String uri, boolean identity) {
        AuthException eBld;
        if (content == null)
            eBld = ioFailure(operation, outcome, e, req, uri, identity);
        else
            eBld = describeFailure(operation, outcome, content, req, uri, identity);
        if (eBld != null) {
            final TraceLogger tracer = getTracer();
            if (tracer.isLoggable(Level.CONFIG)) {
                tracer.begin();
                tracer.add("operation", operation.toString());
                tracer.add("action", outcome.toString());
                tracer.add("method", req.getMethod());
                tracer.add("uri", req.getURI().toString());
                tracer.add("identity", identity);
                if (content == null)
                    tracer.add("status", "ConnectException");
                else
                    tracer.add("status", content.getStatusCode());
                if (uri != null)
                    tracer.add("location", uri);
                tracer.add("exception", eBld.getMessage());
                tracer.write(Level.CONFIG,"doREST");
            }
        }
        return eBld;
    }

    /**
     * Logs the operation, then the method name as key with the URI as value, then the request
     * headers.
     */
    private final void logRequest(final TraceLogger tracer, RequestKind operation, HttpRequestBase req) {
        tracer.add("Operation", operation.toString());
        tracer.add(req.getMethod(), req.getURI().toString());
        logHeaders(tracer, req.getAllHeaders());
    }

    private final void logResponse(final TraceLogger tracer, RequestKind operation, HttpResponse response, Exception cause) {
        tracer.add("Operation", operation.toString());
        // Without a response only the exception class and message are logged, and nothing at all
        // when there is also no cause.
        if (response == null) {
            if (cause != null)
                tracer.add(cause.getClass().getName(), cause.getMessage());
        } else {
            StatusLine status = response.getStatusLine();
            tracer.beginGroup("StatusLine");
            tracer.add("status", status.getStatusCode());
            tracer.add("reason", status.getReasonPhrase());
            tracer.add("protocol", status.getProtocolVersion());
            tracer.endGroup();
            logHeaders(tracer, response.getAllHeaders());
        }
    }

    /**
     * An empty header array writes no group; Authorization headers are skipped whatever their
     * case, and null values are written as "<null>".
     */
    private final void logHeaders(final TraceLogger tracer, Header[] allHeaders) {
        if (allHeaders.length == 0)
            return;
        final String HEADER_PASSWORD = "Authorization";
        tracer.beginGroup("Headers");
        for (Header header : allHeaders) {
            if (!header.getName().toLowerCase().equals(HEADER_PASSWORD.toLowerCase()))
                tracer.add(header.getName(), header.getValue() == null ? "<null>" : header.getValue());
        }
        tracer.endGroup();
    }

    // Protected/helper type requests

    public void checkFailure(String uri,Exception cause,long elapsedTime) throws AuthException {
        // With a cause, its stack trace is logged at CONFIG, otherwise only the uri and duration
        // at FINE. Jackson parse or mapping errors and IllegalStateException become failures,
        // other IOExceptions become mapped I/O errors and anything else is wrapped; a null cause
        // returns normally.
        String throwableDetails = "";
        if (cause != null) {
            StringWriter sink = new StringWriter();
            PrintWriter causeStream = new PrintWriter(sink);
            cause.printStackTrace(causeStream);
            causeStream.flush();
            throwableDetails = "[exception=" + sink.toString() + "]";
        }
        Level level = cause == null ? Level.FINE : Level.CONFIG;
        if (getTracer().isLoggable(level))
            getTracer().log(level,"doREST","[uri=" + uri + "]" + throwableDetails + "[duration=" + elapsedTime + "ms]");
        if (cause instanceof JsonMappingException || cause instanceof JsonParseException || cause instanceof IllegalStateException ) {
            throw getExceptionFactory().failure(cause,uri);
        } else if (cause instanceof IOException) {
            throw getExceptionFactory().mapIoError((IOException)cause,null,"[uri=" + uri + ']',false);
        } else if (cause != null) {
            throw getExceptionFactory().wrap(cause);
        }
    }

    public AuthException describeFailure(RequestKind operation,ResponseOutcome outcome,CharsetUtils result,HttpRequestBase req,String uri,boolean throwAuthFailures) {
        // The reason text comes from the outcome's description of the response, and it is placed
        // in a response error built from that content; being non-final, this method can be
        // replaced by a subclass.
        String reason = outcome.describe(result);
        return getExceptionFactory().responseError(result,reason);
    }

    private final AuthException ioFailure(RequestKind operation,ResponseOutcome outcome,IOException cause,HttpRequestBase req,String uri,boolean throwAuthFailures) {
        // The outcome is described with null content, because no response exists on this path.
        return ExceptionFactory.ioError(cause, outcome.describe(null));
    }

    /**
     * Called before the first attempt and again after every RESET or REAUTHENTICATE, once fresh
     * auth headers are in place; the base version does nothing.
     */
    public void beforeRequest(HttpRequestBase req,RequestKind operation) throws AuthException {

    }

    /**
     * Called after each attempt that did not end in an IOException, with the response possibly
     * null; the base version does nothing.
     */
    public void afterResponse(CloseableHttpResponse response,RequestKind operation) {

    }

    // Getters

    public AbstractSession getDelegate() {
        return delegate;
    }

    public AuthScheme getAuthenticator() {
        return authenticator;
    }

    // Resolution methods

    public String resolve(String[] paths) {
        // Paths are resolved against the session options, using the current context's settings
        // when a context exists and null otherwise.
        SessionSettings settings = getCurrentContext() == null ? null : getCurrentContext().getSettings();
        return getSessionOptions().resolve(paths, settings);
    }

    public String resolve(String path) {
        SessionSettings settings = getCurrentContext() == null ? null : getCurrentContext().getSettings();
        return getSessionOptions().resolve(path, settings);
    }

    public SessionStatus getSessionStatus() {
        // No status is tracked at this level; subclasses override it.
        return null;
    }

}
