/*
 * Holds one header value, formed from a prefix and token characters that come from the session's
 * cached "token" option or are built by the session from the field names. authenticate and refresh
 * set the value and logout clears it. applyAuthHeaders adds it under the header name to every
 * request that is not a login, and adds nothing while no value is set. Null constructor arguments
 * fall back to defaults in the getters.
 */
package com.ibm.fluidquery.eloquaphoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.core.CoreUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;

/**
 * Http Basic scheme.
 */
public class BasicAuthScheme implements AuthScheme {
	private final String name;
	private final String prefix;
	private final String headerName;
	private final String[] fieldNames;
	private String token;
	private Boolean passwordRequired = null;
	/**
	 * Used when fieldNames is null; containsOption skips the quoted "':'" entry, so with these
	 * defaults isPasswordRequired returns true through "password".
	 */
	private static final String defaultFieldNames[] = { "user", "':'", "password", };

	public BasicAuthScheme(String name, String prefix, String headerName,
			String[] fieldNames) {
		this.name = name;
		this.prefix = prefix;
		this.headerName = headerName;
		this.fieldNames = fieldNames;
	}

	@Override
	public AuthType getType() {
		return AuthType.Basic;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isLoginRequired() {
		return true;
	}

	/**
	 * Determine whether the fieldNames has password.
	 */
	@Override
	public boolean isPasswordRequired() {
		// The answer is cached because fieldNames is final, so a second check would give the same
		// result.
		if (passwordRequired == null) { // computed once
			passwordRequired = ConnectionPropertyUtils.containsOption(
					getFieldNames(), "password");
		}
		return passwordRequired;
	}

	public void authenticate(Session session) throws AuthException {
		char[] tokenChars = session.getConfigOptions().getChars("token");

		// A non-empty cached token is used as is; only an absent or empty one makes the session
		// rebuild credentials from the field names.
		if (CoreUtils.isEmpty(tokenChars)) { // no cached token? create one from scratch
			String credString = session.buildCredentials(getFieldNames());
			tokenChars = CoreUtils.toChars(credString.getBytes(CoreUtils.DEFAULT_CHARSET));
		}

		StringBuilder builder = new StringBuilder();
		if (getPrefix() != null) {
			builder.append(getPrefix());
		}
		builder.append(tokenChars);
		this.token = builder.toString();
	}

	/**
	 * Refresh current session
	 */
	public void refresh(Session session) throws AuthException {
		authenticate(session);
	}

	public void logout(Session session) throws AuthException {
		this.token = null; // trash token
	}

	public void applyAuthHeaders(Session session, HttpRequestBase msg,
			RequestKind requestKind) throws AuthException {
		// Login requests never carry the header, and nothing is sent before authenticate or after
		// logout has set token to null.
		if (requestKind != RequestKind.LOGIN) {
			if (this.token != null) {
				msg.setHeader(getHeaderName(), this.token);
			}
		}
	}

	public void handleResponse(Session session, HttpResponse response,
			RequestKind requestKind) throws AuthException {
		// nothing to do
	}

	public String getPrefix() {
		return prefix == null ? "Basic " : prefix;
	}

	public String getHeaderName() {
		return headerName == null ? "Authorization" : headerName;
	}

	public String[] getFieldNames() {
		return fieldNames == null ? defaultFieldNames : fieldNames;
	}

}
