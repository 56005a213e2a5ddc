/*
 * Implements CredentialsProvider with both lookups returning null, so callers get neither login
 * credentials nor a user name, and getCredentials never actually throws the declared AuthException
 * or IOException.
 */
package com.ibm.fluidquery.eloquaphoenix.jetty;

import com.ibm.fluidquery.eloquaphoenix.api.auth.LoginCredentials;
import com.ibm.fluidquery.eloquaphoenix.api.auth.CredentialsProvider;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;

import java.io.IOException;

/**
 * Provider that supplies no credentials and no user name.
 */
class NullAuthProvider implements CredentialsProvider {
    @Override
    public LoginCredentials getCredentials() throws AuthException, IOException {
        return null;
    }

    @Override
    public String getUserName() {
        return null;
    }
}
