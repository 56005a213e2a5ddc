package com.ibm.fluidquery.eloquaphoenix.api.core;

import org.apache.http.HttpEntity;

/**
 * A single-row write prepared for sending: where it goes, its body, and the key value already
 * known. An engine that prepares its own writes fills the other parts in a subclass.
 */
public class RowChange {
    protected String path;
    protected boolean updated;
    protected String body;
    protected HttpEntity entity;
    protected Object value;

    public String getPath() {
        return path;
    }

    public boolean isUpdated() {
        return updated;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public HttpEntity getEntity() {
        return entity;
    }

    public Object getValue() {
        return value;
    }
}
