/*
 * Implements OAuth 2.0 sign-in for a session. It collects an access token and a refresh token from
 * connection properties, from an interactive token provider, or from token-endpoint grants
 * (password, refresh, authorization code, client credentials), and keeps them in instance fields.
 * It then adds the access token as a header to every request that is not a login request. Endpoint
 * URLs come from configured property keys expanded as host templates, and configured extra
 * parameters are appended to every token request. Each token response passes through storeTokens,
 * which copies the tokens into the returned LoginCredentials and records lastResponse.
 * authenticate must run before applyAuthHeaders has a token to send; refresh replaces the access
 * token and logout clears both tokens.
 */
package com.ibm.fluidquery.eloquaphoenix.api.auth;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import com.ibm.fluidquery.eloquaphoenix.api.core.CoreUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.SessionSettings;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.ExceptionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class OAuth2Authenticator implements OAuth2Flow {
  private final String providerName;
  private final String tokenPrefix;
  private final String headerName;
  private final String authorizeUrlKey;
  private final String tokenUrlKey;
  private final String redirectUriKey;
  private final String logoutUrlKey;
  private final String scope;
  /**
   * Extra request parameters; an option's enabled flag picks query-string requests (true) or
   * form-body requests (false), and null sends it to both.
   */
  private final AuthOption[] extraParams;
  /**
   * When true, authenticate tries the password grant if a user property is set, and the generated
   * state value also mixes in user and password.
   */
  private final boolean userFlow;
  /**
   * Returned by isPasswordRequired.
   */
  private final boolean refreshable;
  private final String accessTokenKey;
  private final String refreshTokenKey;
  /**
   * JSON body of the most recent token response; each storeTokens call overwrites it.
   */
  private JsonNode lastResponse;

  /**
   * Built lazily by resolveValue for "*ip" and reused for the life of this instance.
   */
  private String deviceId = null;

  /**
   * Digest built lazily by resolveValue for "*state" and reused for the life of this instance.
   */
  private String state = null;

  /**
   * Current access token; null means none, and authenticate turns empty arrays from properties
   * into null.
   */
  private char[] accessToken;

  private char[] refreshToken;

  public OAuth2Authenticator(String providerName, String tokenPrefix, String headerName, boolean userFlow, boolean refreshable, String authorizeUrlKey, String tokenUrlKey, String redirectUriKey, String logoutUrlKey, String accessTokenKey, String refreshTokenKey, String[] scopes, AuthOption[] extraParams) {
    this.providerName = providerName;
    this.tokenPrefix = tokenPrefix;
    this.headerName = headerName;
    this.authorizeUrlKey = authorizeUrlKey;
    this.tokenUrlKey = tokenUrlKey;
    this.redirectUriKey = redirectUriKey;
    this.logoutUrlKey = logoutUrlKey;
    this.extraParams = extraParams;
    // Scopes are joined with single spaces, e.g. {"read","write"} becomes "read write";
    // resolveScope uses this only as its last fallback.
    this.scope = scopes == null ? null : CoreUtils.join(scopes, ' ');

    this.userFlow = userFlow;
    this.refreshable = refreshable;
    this.accessTokenKey = accessTokenKey;
    this.refreshTokenKey = refreshTokenKey;
  }

  @Override
  public String getName() {
    return this.providerName;
  }

  public JsonNode getLastResponse() {
    return this.lastResponse;
  }

  @Override
  public AuthType getType() {
    return AuthType.OAuth20;
  }

  @Override
  public boolean isLoginRequired() {
    return false;
  }

  @Override
  public boolean isPasswordRequired() {
    return this.refreshable;
  }

  @Override
  public void authenticate(Session connection) throws AuthException {
    ConnectionOptions connectionProps = connection.getSessionOptions();
    this.accessToken = connectionProps.getChars("accesstoken");
    this.refreshToken = connectionProps.getChars("refreshtoken");
    // Empty arrays are treated as absent so that the later null checks still choose a grant to
    // run.
    if(this.accessToken != null && this.accessToken.length == 0)
      this.accessToken = null;
    if(this.refreshToken != null && this.refreshToken.length == 0)
      this.refreshToken = null;
    char[] oauthCode = connectionProps.getChars("oauthcode");
    // The value "BROWSER" asks the interactive provider for tokens; whatever it returns replaces
    // the tokens read from properties.
    if((oauthCode != null) && "BROWSER".equals(new String(oauthCode)))
      try {
        TokenProvider handler = AuthSupport.instantiateJettyHandler(connection);
        LoginCredentials credentials = handler.fetchToken();
        if(credentials != null) {
          this.accessToken = credentials.userNameChars;
          this.refreshToken = credentials.companyChars;
        }
      } catch (IOException e) {
        throw ExceptionFactory.wrapWithMessage(e, null);
      }
    String userName = connectionProps.getString("user");

    // Grants are tried in a fixed order: password (overrides any token), then refresh if no access
    // token, then code exchange, then client credentials. For example, with only a refresh token
    // set, just the refresh call runs.
    if(this.userFlow && !CoreUtils.isBlank(userName)) {
      LoginCredentials ldi = requestTokenByPassword(connection);
      if(ldi.userNameChars == null)
        throw connection.getExceptionFactory().create(9933, ldi.helper);
      this.accessToken = ldi.userNameChars;
      if(ldi.companyChars != null)
        this.refreshToken = ldi.companyChars;
    }
    // The stored refresh token is kept; only the access token is filled from the refresh response.
    if((this.refreshToken != null) && (this.accessToken == null)) {
      this.accessToken = refreshAccessToken(connection, this.refreshToken).userNameChars;
    }
    if((oauthCode != null) && (this.accessToken == null)) {
      LoginCredentials ldi = requestTokenByCode(connection, new String(oauthCode), null);
      if(ldi.userNameChars == null) {
        throw connection.getExceptionFactory().create(9933, ldi.helper);
      }
      this.accessToken = ldi.userNameChars;
      if(ldi.companyChars != null)
        this.refreshToken = ldi.companyChars;
    }
    // Client credentials are used only when no authorize URL key is configured, which means there
    // is no user-facing flow.
    if((this.accessToken == null) && (this.authorizeUrlKey == null) && (this.tokenUrlKey != null)) {
      LoginCredentials ldi = requestClientCredentialsToken(connection);
      if(ldi.userNameChars != null)
        this.accessToken = ldi.userNameChars;
    }
    // Every source failed to produce an access token.
    if(this.accessToken == null)
      throw ExceptionFactory.missingProperty("accesstoken");
  }

  @Override
  public void refresh(Session connection) throws AuthException {
    LoginCredentials ldi = null;
    // A stored refresh token is preferred; client credentials are the fallback only for setups
    // without an authorize URL.
    if(this.refreshToken != null) {
      ldi = refreshAccessToken(connection, this.refreshToken);
    } else if((this.authorizeUrlKey == null) && (this.tokenUrlKey != null)) {
      ldi = requestClientCredentialsToken(connection);
    }
    // The old token is cleared first, so a failed refresh leaves no access token and the error
    // carries the response helper when one exists.
    this.accessToken = null;
    if((ldi != null) && (ldi.userNameChars != null)) {
      this.accessToken = ldi.userNameChars;
    } else
      throw connection.getExceptionFactory().create(9933, ldi == null ? null : ldi.helper);
  }

  @Override
  public URI getAuthorizationUrl(Session connection, String callbackUrl) throws AuthException {
    Properties connectionProperties = connection.getSessionOptions().toProperties();

    String clientId = getRequiredChars(connectionProperties, "clientid", null);
    // A null callback falls back to the configured redirect URI template.
    if(callbackUrl == null) {
      callbackUrl = getRedirectUri(connectionProperties);
    }

    try {
      URIBuilder builder = new URIBuilder(getAuthorizeUrl(connectionProperties));
      builder.setParameter("client_id", clientId);
      builder.setParameter("redirect_uri", callbackUrl);
      builder.setParameter("response_type", "code");
      builder.setParameter("access_type", "offline");
      builder.setParameter("approval_prompt", "force");
      // true selects the extra options meant for query-string requests.
      addExtraParams(builder, connectionProperties, true);

      SessionSettings sp = connection.getCurrentContext().getSettings();
      // Scopes from the request settings take precedence over properties and constructor scopes in
      // resolveScope.
      String[] requestScopes = (String[])sp.getValue("scope");
      String overrideScopesDelimited = resolveScope(connectionProperties, requestScopes);
      if(overrideScopesDelimited != null)
        builder.setParameter("scope", overrideScopesDelimited);
      return builder.build();
    } catch (URISyntaxException e) {
      throw ExceptionFactory.wrap(e);
    }
  }

  @Override
  public void parseResponse(URI callbackUrl, Reader reader, LoginCredentials credentials) throws AuthException {
    String postEntity;
    try {
      postEntity = CoreUtils.readAll(reader, 0);
    } catch (IOException e) {
      throw ExceptionFactory.wrapWithMessage(e, e.getMessage());
    }

    // Callback query parameters come before body parameters, and the first "error" or "code" found
    // wins. An error goes into userName and a code into company.
    List list = new LinkedList();
    list.addAll(URLEncodedUtils.parse(callbackUrl, "UTF-8"));
    list.addAll(URLEncodedUtils.parse(postEntity, CoreUtils.DEFAULT_CHARSET, '&'));
    for(NameValuePair nv : (List<NameValuePair>)list) {
      String name = nv.getName();
      if(name.equals("error")) {
        credentials.userName = nv.getValue();
        break;
      }if(name.equals("code")) {
        credentials.company = nv.getValue();
        break;
      }}

    // A sentinel is set so that callers always see a non-null result when neither field was found.
    if((credentials.company == null) && (credentials.userName == null))
      credentials.userName = "<NO RESPONSE>";
  }

  public HttpPost buildAuthCodeTokenRequest(Properties connectionProperties, String authCode, String callbackUrl) throws AuthException {
    String clientId = getRequiredChars(connectionProperties, "clientid", null);
    // The code exchange throws when the client secret is missing, whereas the other grants send an
    // empty secret instead.
    String clientSecret = getRequiredChars(connectionProperties, "clientsecret", null);
    if(callbackUrl == null) {
      // A null callback falls back to the configured redirect URI, as in getAuthorizationUrl, and
      // to the standard out-of-band redirect URI when none is configured.
      callbackUrl = getRedirectUri(connectionProperties);
      if(callbackUrl == null)
        callbackUrl = "urn:ietf:wg:oauth:2.0:oob";
    }
    HttpPost post = new HttpPost(getTokenUrl(connectionProperties));
    List list = new ArrayList();
    list.add(new BasicNameValuePair("client_id", clientId));
    list.add(new BasicNameValuePair("client_secret", clientSecret));
    list.add(new BasicNameValuePair("code", authCode));
    list.add(new BasicNameValuePair("redirect_uri", callbackUrl));
    list.add(new BasicNameValuePair("grant_type", "authorization_code"));
    // false selects the extra options meant for form-body requests.
    addExtraParams(list, connectionProperties, false);
    post.setEntity(new UrlEncodedFormEntity(list, CoreUtils.DEFAULT_CHARSET));
    return post;
  }

  public LoginCredentials requestTokenByCode(Session connection, String authCode, String callbackUrl) throws AuthException {
    HttpPost post = buildAuthCodeTokenRequest(connection.getSessionOptions().toProperties(), authCode, callbackUrl);
    LoginCredentials credentials = new LoginCredentials();
    // Sent as a LOGIN request, so applyAuthHeaders adds no existing token to it.
    credentials.helper = connection.execute(post, RequestKind.LOGIN, null, ResponseFormat.JSON, "OAuth2:login:code");
    storeTokens(credentials);
    return credentials;
  }

  public HttpPost buildRefreshTokenRequest(Properties connectionProperties, char[] refreshToken) throws AuthException {
    String clientId = getRequiredChars(connectionProperties, "clientid", null);
    // A missing or empty secret is sent as an empty string.
    String clientSecret = getRequiredChars(connectionProperties, "clientsecret", "");

    HttpPost post = new HttpPost(getTokenUrl(connectionProperties));
    List list = new ArrayList();
    list.add(new BasicNameValuePair("grant_type", "refresh_token"));
    list.add(new BasicNameValuePair("refresh_token", new String(refreshToken)));
    list.add(new BasicNameValuePair("client_id", clientId));
    list.add(new BasicNameValuePair("client_secret", clientSecret));
    addExtraParams(list, connectionProperties, false);
    post.setEntity(new UrlEncodedFormEntity(list, CoreUtils.DEFAULT_CHARSET));
    return post;
  }

  protected LoginCredentials refreshAccessToken(Session connection, char[] refreshToken) throws AuthException {
    LoginCredentials credentials = new LoginCredentials();
    HttpPost prep = buildRefreshTokenRequest(connection.getSessionOptions().toProperties(), refreshToken);
    // The response is parsed as JSON, and storeTokens pulls the new tokens from it.
    credentials.helper = connection.execute(prep, RequestKind.LOGIN, null, ResponseFormat.JSON, "OAuth2:login:refreshtoken");
    storeTokens(credentials);
    return credentials;
  }

  public HttpPost buildPasswordTokenRequest(Properties connectionProperties) throws AuthException {
    String userName = getRequiredString(connectionProperties, "user", null);
    // A missing password is sent as an empty string, while a missing user throws.
    String password = getRequiredChars(connectionProperties, "password", "");
    String clientId = getRequiredChars(connectionProperties, "clientid", null);
    String clientSecret = getRequiredChars(connectionProperties, "clientsecret", "");

    HttpPost post = new HttpPost(getTokenUrl(connectionProperties));
    List list = new ArrayList();
    list.add(new BasicNameValuePair("grant_type", "password"));
    list.add(new BasicNameValuePair("username", userName));
    list.add(new BasicNameValuePair("password", password));
    list.add(new BasicNameValuePair("client_id", clientId));
    list.add(new BasicNameValuePair("client_secret", clientSecret));
    addExtraParams(list, connectionProperties, false);
    post.setEntity(new UrlEncodedFormEntity(list, CoreUtils.DEFAULT_CHARSET));
    return post;
  }

  protected LoginCredentials requestTokenByPassword(Session connection) throws AuthException {
    LoginCredentials credentials = new LoginCredentials();
    HttpPost post = buildPasswordTokenRequest(connection.getSessionOptions().toProperties());
    credentials.helper = connection.execute(post, RequestKind.LOGIN, null, ResponseFormat.JSON, "OAuth2:login:password");
    storeTokens(credentials);
    return credentials;
  }

  public HttpGet buildClientCredentialsRequest(Properties connectionProperties) throws AuthException {
    String clientId = getRequiredChars(connectionProperties, "clientid", null);
    String clientSecret = getRequiredChars(connectionProperties, "clientsecret", "");

    if(clientId == null) return null;
    try
    {
      // Client credentials are sent as a GET with every value in the query string rather than in a
      // form body.
      URIBuilder builder = new URIBuilder(getTokenUrl(connectionProperties));
      builder.setParameter("grant_type", "client_credentials");
      builder.setParameter("client_id", clientId);
      builder.setParameter("client_secret", clientSecret);
      addExtraParams(builder, connectionProperties, true);
      return new HttpGet(builder.build());
    } catch (URISyntaxException e) {
      throw ExceptionFactory.wrap(e);
    }
  }

  /**
   * Returns null when no request could be built; otherwise the result holds whatever tokens the
   * response contained.
   */
  private final LoginCredentials requestClientCredentialsToken(Session connection) throws AuthException {
    LoginCredentials credentials = new LoginCredentials();
    Properties connectionProperties = connection.getSessionOptions().toProperties();
    HttpGet get = buildClientCredentialsRequest(connectionProperties);
    if(get == null) return null;
    credentials.helper = connection.execute(get, RequestKind.LOGIN, null, ResponseFormat.JSON, "OAuth2:login:clientid");
    storeTokens(credentials);
    return credentials;
  }

  @Override
  public void logout(Session connection) throws AuthException
  {
    // The server call happens only when a logout URL key is configured; any exception is ignored,
    // so local tokens are always cleared.
    if(this.logoutUrlKey != null) {
      HttpPost post = new HttpPost(getLogoutUrl(connection.getSessionOptions().toProperties()));
      try {
        connection.execute(post, RequestKind.GOODBYE, null, "OAuth2:logout");
      }
      catch (Exception e)
      {
      }
    }
    this.accessToken = null;
    this.refreshToken = null;
  }

  @Override
  public void applyAuthHeaders(Session connection, HttpRequestBase request, RequestKind kind) throws AuthException {
    // Token-endpoint calls are LOGIN requests and never carry the current token.
    if(kind == RequestKind.LOGIN) return;

    // The header value is prefix plus token; with the defaults, token abc gives "Authorization:
    // Bearer abc".
    if(this.accessToken != null) {
      if(getTokenPrefix() == null)
        request.setHeader(getHeaderName(), new String(this.accessToken));
      else
        request.setHeader(getHeaderName(), getTokenPrefix() + new String(this.accessToken));
    }
  }

  @Override
  public void handleResponse(Session connection, HttpResponse response, RequestKind kind) throws AuthException
  {
  }

  public String getAccessTokenKey()
  {
    // Configured key names select fields in non-standard token responses; otherwise the standard
    // names are used.
    return this.accessTokenKey == null ? "access_token" : this.accessTokenKey;
  }

  public String getRefreshTokenKey()
  {
    return this.refreshTokenKey == null ? "refresh_token" : this.refreshTokenKey;
  }

  public String resolveScope(Properties connectionProperties, final String[] requestScopes) {
    // Precedence runs request-setting scopes, then a non-blank "scope" property, then constructor
    // scopes. For example, no settings and scope="email" gives "email".
    if(!CoreUtils.isEmpty(requestScopes))
      return CoreUtils.join(requestScopes, ' ');
    String overrideScopesDelimited = (String)connectionProperties.get("scope");
    if(!CoreUtils.isBlank(overrideScopesDelimited))
      return overrideScopesDelimited;
    return this.scope;
  }

  public String getRedirectUri(Properties connectionProperties) throws AuthException {
    // Each URL getter expands the template stored under its configured key in the same way.
    return ConnectionPropertyUtils.expandHostTemplate(connectionProperties, this.redirectUriKey);
  }

  public String getAuthorizeUrl(Properties connectionProperties) throws AuthException {
    return ConnectionPropertyUtils.expandHostTemplate(connectionProperties, this.authorizeUrlKey);
  }

  public String getTokenUrl(Properties connectionProperties) throws AuthException {
    return ConnectionPropertyUtils.expandHostTemplate(connectionProperties, this.tokenUrlKey);
  }

  public String getLogoutUrl(Properties connectionProperties) throws AuthException {
    return ConnectionPropertyUtils.expandHostTemplate(connectionProperties, this.logoutUrlKey);
  }

  public String getTokenPrefix()
  {
    // A null prefix means the default "Bearer " with its trailing space.
    return this.tokenPrefix == null ? "Bearer " : this.tokenPrefix;
  }

  public String getHeaderName()
  {
    return this.headerName == null ? "Authorization" : this.headerName;
  }

  protected static String getRequiredString(Properties connectionProperties, String key, String defaultValue) {
    String value = (String)connectionProperties.get(key);

    // A missing or empty value takes the default; a null default makes the property mandatory.
    if((value == null) || (value.length() == 0)) {
      if(defaultValue != null)
        value = defaultValue;
      else
        throw ExceptionFactory.missingProperty(key);
    }
    return value;
  }

  protected static String getRequiredChars(Properties connectionProperties, String key, String defaultValue) {
    // Expects the property stored as a char[]; a non-empty value is returned as a new String.
    char[] value = (char[])connectionProperties.get(key);

    if((value == null) || (value.length == 0)) {
      if(defaultValue != null)
        return defaultValue;
      throw ExceptionFactory.missingProperty(key);
    }
    return new String(value);
  }

  private final void addExtraParams(URIBuilder builder, Properties connectionProperties, boolean parameterValue) {
    if(this.extraParams != null)
      for(AuthOption opt : this.extraParams) {
        // For example, an option with enabled=false is skipped here when parameterValue is true.
        if((opt.getEnabled() == null) || (opt.getEnabled().booleanValue() == parameterValue))
          builder.setParameter(opt.getKey(), resolveValue(connectionProperties, opt.getValue()));
      }
  }

  protected void addExtraParams(List<NameValuePair> parameters, Properties connectionProperties, boolean parameterValue) {
    if(this.extraParams != null)
      for(AuthOption opt : this.extraParams)
        if((opt.getEnabled() == null) || (opt.getEnabled().booleanValue() == parameterValue))
          parameters.add(new BasicNameValuePair(opt.getKey(), resolveValue(connectionProperties, opt.getValue())));
  }

  // Quoted values are literals; "*ip" and "*state" are generated once per instance; anything else is a property key.
  private final String resolveValue(Properties connectionProperties, String input) {
    // A null option value is sent as an empty parameter.
    if(input == null) return "";
    int len = input.length();
    // A value wrapped in single quotes is a literal, e.g. "'abc'" gives abc and "''" gives an
    // empty string.
    if((len >= 2) && (input.charAt(0) == '\'') && (input.charAt(len - 1) == '\'')) {
      return input.substring(1, len - 1);
    }if ("*ip".equals(input)) {
      if (deviceId == null) {
        // When no host address is available, a random UUID with its hyphens removed is used before
        // the prefix is added.
        deviceId = CoreUtils.getHostAddress(Boolean.valueOf(false));
        if(deviceId == null)
          deviceId = UUID.randomUUID().toString().replace("-", "");
        deviceId = "d2c-" + deviceId;
      }
      return this.deviceId;
    }if ("*state".equals(input)) {
      if (this.state == null) {
        StringBuilder sb = new StringBuilder();
        // User and password enter the digest only for user flows. The random UUID makes the state
        // differ per instance, but it stays fixed once computed.
        if(this.userFlow)
          sb.append(connectionProperties.getProperty("user", "")).append(connectionProperties.getProperty("password", ""));
        sb.append(connectionProperties.getProperty("clientid", "")).append(connectionProperties.getProperty("clientsecret", ""));
        sb.append(UUID.randomUUID().toString());
        this.state = CoreUtils.digest(sb.toString());
      }
      return this.state;
    }
    // Properties.getProperty returns null for a missing key or a value that is not a String.
    return connectionProperties.getProperty(input);
  }

  protected void storeTokens(LoginCredentials ldi) {
    // The access token goes into userNameChars and the refresh token into companyChars; a key
    // absent from the JSON leaves that field unchanged.
    String token = CoreUtils.getText(ldi.helper.getJson(), getAccessTokenKey());
    if(token != null)
      ldi.userNameChars = token.toCharArray();
    token = CoreUtils.getText(ldi.helper.getJson(), getRefreshTokenKey());
    if(token != null)
      ldi.companyChars = token.toCharArray();
    this.lastResponse = ldi.helper.getJson();
  }
}
