/*
 * Plain holder of login values such as user name, company, password, token and secret, with no
 * behavior of its own.
 */
package com.ibm.fluidquery.eloquaphoenix.api.auth;

import com.ibm.fluidquery.eloquaphoenix.api.core.CharsetUtils;

public class LoginCredentials {
	public String userName = null;
	public String company = null;
	char[] userNameChars = null;
	char[] companyChars = null;
	public char[] passwordChars = null;
	public char[] tokenChars = null;
	CharsetUtils helper = null;
	char[] secretChars = null;
	char[] cachedChars = null;
}
