/*
 * Turns connection options into HTTP client settings: configure() sets one timeout for both
 * connecting and reading, and when a proxy host is given it routes requests through that proxy,
 * adding proxy credentials when a user is given. The options are read at each configure() call.
 */
package com.ibm.fluidquery.eloquaphoenix.api.core;

import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

import java.io.IOException;

/**
 * Applies the connection options (not the driver's) to a session's HTTP client: wstimeout (seconds, 0 = none) as
 * connect and read timeout, and the proxy options proxyhost, proxyport, proxyuser, proxypassword.
 */
public class HttpClientConfigurer {
    private final ConnectionOptions options;

    public HttpClientConfigurer(DriverBase driver, ConnectionOptions options) {
        this.options = options;
    }

    public void configure(HttpClientBuilder builder) throws IOException {
        Integer timeout = options.getInteger("wstimeout");
        // Seconds become milliseconds, e.g. wstimeout 30 gives 30000; a missing option gives 0,
        // which the HTTP client takes as no timeout.
        int millis = timeout == null ? 0 : timeout * 1000;
        builder.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(millis).setSocketTimeout(millis).build());
        String proxyHost = options.getString("proxyhost");
        if (proxyHost != null && !proxyHost.isEmpty()) {
            Integer port = options.getInteger("proxyport");
            // A missing or zero port becomes -1, which HttpHost takes as the scheme's default
            // port.
            HttpHost proxy = new HttpHost(proxyHost, port == null || port == 0 ? -1 : port);
            builder.setProxy(proxy);
            String proxyUser = options.getString("proxyuser");
            if (proxyUser != null && !proxyUser.isEmpty()) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                // The credentials apply only to the proxy's host and port; a missing proxypassword
                // is passed on as null.
                credentials.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(proxyUser, options.getString("proxypassword")));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
    }
}
