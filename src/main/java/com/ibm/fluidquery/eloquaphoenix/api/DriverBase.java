package com.ibm.fluidquery.eloquaphoenix.api;

import com.ibm.fluidquery.eloquaphoenix.api.core.CharsetUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseAction;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.eloquaphoenix.api.core.ParameterMap;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseOutcome;
import com.ibm.fluidquery.eloquaphoenix.api.io.ExecutionContext;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.DriverRegistry;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.eloquaphoenix.api.type.TypeDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * The driver a session belongs to: its name, its parameters (read from the properties file named
 * after it beside its class), how it judges the service's responses, and the parts it makes for
 * a connection: the metadata provider, the session factory and a session per statement.
 */
public abstract class DriverBase {
    private final String driverName;
    private ParameterMap parameters;
    private final HashMap<Integer, ResponseAction> errorMappings = new HashMap<>();

    public DriverBase(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverName() {
        return driverName;
    }

    /** The driver's parameters from &lt;driverName&gt;.properties beside its class; empty when there is none. */
    public synchronized ParameterMap getParameters() {
        if (parameters == null) {
            try (InputStream in = getClass().getResourceAsStream(driverName + ".properties")) {
                parameters = new ParameterMap(in == null ? InputStream.nullInputStream() : in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return parameters;
    }

    /** The metadata provider of a connection. */
    public abstract MetadataProviderBase createMetadataProvider(DriverRegistry registry, ConnectionOptions properties) throws AuthException;

    public abstract String getVersion();

    /** The types of the driver's columns. */
    public abstract TypeDescriptor<?> getType();

    /** The factory of the sessions' pooled delegates. */
    public abstract AbstractSessionFactory createSessionFactory();

    /** The session of one statement. */
    public abstract Session createSession(ExecutionContext context, ConnectionOptions connectionProperties, ConnectionOptions tableProperties, DriverRegistry registry) throws AuthException;

    /** Sets the engine properties the driver decides. */
    public abstract void configure(Properties engineProperties);

    /** The service's base URL when the driver has a fixed one; null means the serverName option gives the host. */
    public String getBaseUrl() {
        return null;
    }

    public String getDescription() {
        return driverName;
    }

    /** Actions by HTTP status that override the standard judgement. */
    public HashMap<Integer, ResponseAction> getErrorMappings() {
        return errorMappings;
    }

    /**
     * Judges a response: no response at all (the service could not be reached) is tried again;
     * a mapped status takes its mapped action; otherwise 2xx is OK, 401 asks for
     * re-authentication, 429 and 503 retry after the delay the service gives, and anything else
     * fails.
     */
    public ResponseOutcome evaluateResponse(HashMap mappings, RequestKind kind, CharsetUtils content) {
        if (content == null)
            return new ResponseOutcome(ResponseAction.RETRY_AFTER);
        int status = content.getStatusCode();
        if (mappings != null && mappings.get(status) != null)
            return new ResponseOutcome((ResponseAction) mappings.get(status));
        if (status >= 200 && status < 300)
            return new ResponseOutcome(ResponseAction.OK);
        if (status == 401)
            return new ResponseOutcome(ResponseAction.REAUTHENTICATE);
        if (status == 429 || status == 503)
            return new ResponseOutcome(ResponseAction.RETRY_AFTER);
        return new ResponseOutcome(ResponseAction.FAIL);
    }

    /** The format a text or CSV body is read as when the caller asks for AUTO. */
    public ResponseFormat getTextFormat() {
        return ResponseFormat.TEXT;
    }

    /** The format an HTML body is read as when the caller asks for AUTO: an error. */
    public ResponseFormat getHtmlFormat() {
        return ResponseFormat.ERROR;
    }
}
