package com.ibm.fluidquery.eloquaphoenix.api.auth;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;

import java.io.IOException;

/**
 * Supplies the login of an interactive sign-in, and the user it belongs to.
 */
public interface CredentialsProvider {
    LoginCredentials getCredentials() throws AuthException, IOException;

    String getUserName();
}
