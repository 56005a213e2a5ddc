package com.ibm.fluidquery.eloquaphoenix.api;

import com.ibm.fluidquery.eloquaphoenix.api.core.CharsetUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseAction;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseOutcome;

import java.util.HashMap;

/**
 * The driver a session belongs to: its name, and how it judges the service's responses.
 */
public abstract class DriverBase {
    private final String driverName;
    private final HashMap<Integer, ResponseAction> errorMappings = new HashMap<>();

    public DriverBase(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverName() {
        return driverName;
    }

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
