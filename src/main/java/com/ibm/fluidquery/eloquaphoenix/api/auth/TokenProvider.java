/*
 * Supplies credentials interactively; authenticate takes the access token from userNameChars and
 * the refresh token from companyChars.
 */
package com.ibm.fluidquery.eloquaphoenix.api.auth;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;

import java.io.IOException;

public abstract interface TokenProvider
{
  public abstract LoginCredentials fetchToken() throws AuthException, IOException;

  public abstract String getType();
}
