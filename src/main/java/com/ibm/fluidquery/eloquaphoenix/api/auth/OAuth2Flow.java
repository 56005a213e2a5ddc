/*
 * Adds the authorization-code steps to an authentication scheme: building the URL a user visits,
 * and reading the code or error returned to the callback.
 */
package com.ibm.fluidquery.eloquaphoenix.api.auth;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.Session;

import java.io.Reader;
import java.net.URI;

public abstract interface OAuth2Flow extends AuthScheme {
  public abstract void parseResponse(URI callbackUrl, Reader reader, LoginCredentials credentials) throws AuthException;
  
  public abstract URI getAuthorizationUrl(Session connection, String callbackUrl);
}
