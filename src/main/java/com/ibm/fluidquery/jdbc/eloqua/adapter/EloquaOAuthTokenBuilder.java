package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.auth.AuthOption;
import com.ibm.fluidquery.eloquaphoenix.api.auth.OAuth2Authenticator;
import com.ibm.fluidquery.eloquaphoenix.api.core.CoreUtils;

import java.util.Properties;

/**
 * This is the OAuth helper class to build specific HTTP requests to obtain tokens.
 */
public class EloquaOAuthTokenBuilder extends OAuth2Authenticator
{
   /**
    * All settings are passed unchanged to the base builder.
    */
   public EloquaOAuthTokenBuilder(String authUrl,String tokenUrl,String redirectUrl,boolean embedded,boolean devMode,
                                  final String authorizeUrlParams,final String tokenUrlParams,final String scopeParam,
                                  final String refreshTokenExtraParams,final String authTokenExtraParams,
                                  final String redirectParam,final String[] respJsonPaths,final AuthOption[] options)
   {
      super(authUrl,tokenUrl,redirectUrl,embedded,devMode,authorizeUrlParams,tokenUrlParams,scopeParam,refreshTokenExtraParams,authTokenExtraParams,redirectParam,respJsonPaths,options);
   }

   /**
    * POST request to obtain a token with the password grant.
    * @param parms The parms to build the request with.
    * @throws AuthException
    */
   @Override
   public HttpPost buildPasswordTokenRequest(Properties parms) throws AuthException
   {
      // Read parms.
      String accountKey = getRequiredString(parms,"company",null);
      String userName = getRequiredString(parms,"user",null);
      // A missing password is sent as an empty string.
      String password = getRequiredChars(parms,"password","");

      String clientId = getRequiredChars(parms,"clientid",null);
      String clientSecret = getRequiredChars(parms,"clientsecret",null);

      // Build request.
      HttpPost post = new HttpPost(getTokenUrl(parms));
      // The header value is the Base64 form of "clientId:clientSecret".
      post.addHeader("Authorization","Basic " + CoreUtils.encodeBase64(clientId + ':' + clientSecret));

      ObjectNode root = CoreUtils.JSON_MAPPER.createObjectNode();

      root.put("grant_type","password");
      // The username is the company and user joined by a single backslash, as "<company>\<user>".
      root.put("username",accountKey + '\\' + userName);
      root.put("password",password);

      // Scope is sent only when one is configured.
      String scope = resolveScope(parms,null);
      if (scope != null)
      {
         root.put("scope",scope);
      }

      // The token request body is JSON, not form-encoded.
      post.setEntity(new StringEntity(root.toString(),CoreUtils.CONTENT_TYPE));

      return post;
   }

   /**
    * Build an HttpPost containing the request for exchanging the "code" for an access token.
    * @param parms The parms to build the request with
    * @param code The "code" (NOT "oauth code" - the code from the Authorization Code request)
    * @param redirectUri An optional redirect URI
    * @throws AuthException
    */
   @Override
   public HttpPost buildAuthCodeTokenRequest(Properties parms,String code,String redirectUri) throws AuthException
   {
      // Read parms.
      String clientId = getRequiredChars(parms,"clientid",null);
      String clientSecret = getRequiredChars(parms,"clientsecret",null);

      if (redirectUri == null)
      {
         redirectUri = "http://localhost";
      }

      // Build request.
      HttpPost post = new HttpPost(getTokenUrl(parms));
      post.addHeader("Authorization","Basic " + CoreUtils.encodeBase64(clientId + ':' + clientSecret));

      ObjectNode root = CoreUtils.JSON_MAPPER.createObjectNode();

      root.put("grant_type","authorization_code");
      root.put("code",code);
      root.put("redirect_uri",redirectUri);

      post.setEntity(new StringEntity(root.toString(),CoreUtils.CONTENT_TYPE));

      return post;
   }

   @Override
   public HttpPost buildRefreshTokenRequest(Properties parms,char[] currentRefreshToken) throws AuthException
   {
      // Read parms.
      String clientId = getRequiredChars(parms,"clientid",null);
      // Unlike the other requests, a missing client secret here defaults to an empty string.
      String clientSecret = getRequiredChars(parms,"clientsecret","");

      // Build request.
      HttpPost post = new HttpPost(getTokenUrl(parms));
      post.addHeader("Authorization","Basic " + CoreUtils.encodeBase64(clientId + ':' + clientSecret));

      ObjectNode root = CoreUtils.JSON_MAPPER.createObjectNode();

      root.put("grant_type","refresh_token");
      // The refresh token characters are copied into a String for the JSON body.
      root.put("refresh_token",new String(currentRefreshToken));

      String scope = resolveScope(parms,null);
      if (scope != null)
      {
         root.put("scope",scope);
      }

      // The refresh request always carries the redirect URI taken from the parameters.
      root.put("redirect_uri",getRedirectUri(parms));

      post.setEntity(new StringEntity(root.toString(),CoreUtils.CONTENT_TYPE));

      return post;
   }
}
