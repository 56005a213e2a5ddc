package com.ibm.fluidquery.eloquaphoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;

/**
 * Implements an authentication scheme.
 */
public interface AuthScheme {

    /**
     * Retrieves type of authentication scheme.
     *
     * @return auth scheme
     */
    AuthType getType();

    /**
     * Retrieves the name of the scheme
     *
     * @return name
     */
    String getName();

    /**
     * Returns a flag indicating if a login is required prior to making database calls.
     */
    boolean isLoginRequired();

    /**
     * Returns a flag indicating if a password is required to be collected in the connection string. The caching of a valid token of this auth scheme can support re-logon of sessions without a
     * textual password.
     */
    boolean isPasswordRequired();

    /**
     * Generates unique authentication token specific to this session
     * 
     * @param session
     *            current session
     */
    void authenticate(Session session) throws AuthException;

    /**
     * Refresh validity of authentication token
     * 
     * @param session
     *            current session
     */
    void refresh(Session session) throws AuthException;

    /**
     * Drop current authentication token.
     * 
     * @param session
     *            current session
     */
    void logout(Session session) throws AuthException;

    /**
     * Modifies headers for outgoing request with authentication data.
     * 
     * @param session
     *            current session
     * @param request
     *            outgoing http request
     * @param kind
     *            type of request
     */
    void applyAuthHeaders(Session session, HttpRequestBase request, RequestKind kind) throws AuthException;

    /**
     * Analyzes inbound server response for errors or abnormal requests.
     * 
     * @param session
     *            current session
     * @param response
     *            servers response
     * @param kind
     *            type of request
     */
    void handleResponse(Session session, HttpResponse response, RequestKind kind) throws AuthException;
}
