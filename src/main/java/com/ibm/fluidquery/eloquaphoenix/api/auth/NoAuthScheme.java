/*
 * Stands for having no authentication: it reports type None and name "none" and needs neither a
 * login nor a password. Every lifecycle and request hook is empty, so requests go out unchanged
 * and responses are never checked.
 */
package com.ibm.fluidquery.eloquaphoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;

/**
 * Implements null authentication requirements.
 */
public class NoAuthScheme implements AuthScheme {

	@Override
	public String getName() {
		return "none";
	}

	public AuthType getType() {
		return AuthType.None;
	}

	@Override
	public boolean isLoginRequired() {
		return false;
	}

	@Override
	public boolean isPasswordRequired() {
		return false;
	}

	/**
	 * Left empty because isLoginRequired is false; calling it anyway leaves the session untouched.
	 */
	@Override
	public void authenticate(Session session) throws AuthException {

	}

	@Override
	public void refresh(Session session) throws AuthException {

	}

	@Override
	public void logout(Session session) throws AuthException {

	}

	@Override
	public void applyAuthHeaders(Session session, HttpRequestBase msg,
			RequestKind requestKind) throws AuthException {

	}

	@Override
	public void handleResponse(Session session, HttpResponse response,
			RequestKind requestKind) throws AuthException {

	}

}
