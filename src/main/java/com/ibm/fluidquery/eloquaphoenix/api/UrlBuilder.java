/*
 * Collects name/value pairs in order and joins them to the base URL only in toString. The copy
 * constructor copies the other's list, so later addParam calls on either builder leave the other
 * alone.
 */
package com.ibm.fluidquery.eloquaphoenix.api;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

/**
 * A request URL built from a base and query parameters, in the order they are added.
 */
public class UrlBuilder {
    private String url;
    private final ArrayList<NameValuePair> params = new ArrayList<>();

    public UrlBuilder(String url) {
        this.url = url;
    }

    public UrlBuilder(UrlBuilder other) {
        this.url = other.url;
        this.params.addAll(other.params);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
    }

    @Override
    public String toString() {
        // Uses & when the base already has a query, e.g. base?a=1 plus b=2 gives base?a=1&b=2;
        // values are form-encoded in UTF-8.
        return params.isEmpty() ? url : url + (url.indexOf('?') < 0 ? '?' : '&') + URLEncodedUtils.format(params, "UTF-8");
    }
}
