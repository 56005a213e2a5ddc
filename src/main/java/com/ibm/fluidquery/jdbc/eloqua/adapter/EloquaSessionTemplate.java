/*
 * Defines the single connection-property template for the Eloqua driver. Public constants name
 * each property with its default and, for integers, its minimum and maximum, and the private
 * constructor registers every property with the inherited property set. The constructor writes
 * names, defaults and bounds as literals rather than reading the constants, so a changed constant
 * leaves the registration as it was, and both places must be edited together.
 * getAuthenticationModels returns the user ID and password scheme and the OAuth scheme that the
 * authenticationmethod property chooses between.
 */
package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.ibm.fluidquery.eloquaphoenix.api.auth.AuthScheme;
import com.ibm.fluidquery.eloquaphoenix.api.auth.BasicAuthScheme;
import com.ibm.fluidquery.eloquaphoenix.api.props.NonEmptyValidator;
import com.ibm.fluidquery.eloquaphoenix.api.props.SessionTemplate;
import com.ibm.fluidquery.eloquaphoenix.api.props.SizeValidator;
import com.ibm.fluidquery.eloquaphoenix.api.props.StringValidator;

public class EloquaSessionTemplate
  extends SessionTemplate
{
  /**
   * Each name constant holds the exact key the constructor registers; the keys differ in case, as
   * serverName does from serverpath, so they should be used as written.
   */
  public static final String accessToken = "accesstoken";
  public static final String bulkActivityPageSize = "bulkActivityPagesize";
  public static final int bulkActivityPageSizeDefault = 50000;
  public static final int bulkActivityPageSizeMin = 100;
  public static final int bulkActivityPageSizeMax = 50000;
  public static final String bulkActivitySlack = "bulkActivitySlack";
  public static final int bulkActivitySlackDefault = 5;
  public static final int bulkActivitySlackMin = 0;
  public static final int bulkActivitySlackMax = 99;
  public static final String bulkPageSize = "bulkPageSize";
  public static final int bulkPageSizeDefault = 5000;
  public static final int bulkPageSizeMin = 100;
  public static final int bulkPageSizeMax = 50000;
  public static final String bulkPollDuration = "bulkPollDuration";
  public static final int bulkPollDurationDefault = 3600;
  public static final int bulkPollDurationMin = 10;
  public static final int bulkPollDurationMax = 36000;
  /**
   * The key is spelled bullPollInterval and the constructor registers that same spelling, so code
   * looking up this property should use the constant rather than a name derived from the field.
   */
  public static final String bulkPollInterval = "bullPollInterval";
  public static final int bulkPollIntervalDefault = 5000;
  public static final int bulkPollIntervalMin = 100;
  public static final int bulkPollIntervalMax = 120000;
  public static final String bulkTimeout = "bulkTimeout";
  public static final int bulkTimeoutDefault = 18000;
  public static final int bulkTimeoutMin = 3600;
  public static final int bulkTimeoutMax = 1209600;
  public static final String bulkTopThreshold = "bulkTopThreshold";
  public static final int bulkTopThresholdDefault = 1000;
  public static final int bulkTopThresholdMin = 0;
  public static final int bulkTopThresholdMax = 1000;
  public static final String clientId = "clientid";
  public static final String clientSecret = "clientsecret";
  public static final String company = "company";
  public static final String debugDisablePushing = "debugDisablePushing";
  public static final boolean debugDisablePushingDefault = false;
  public static final String enableBulkApi = "enableBulkApi";
  public static final boolean enableBulkApiDefault = true;
  public static final String encryptionMethod = "encryptionmethod";
  public static final String encryptionMethodSsl = "SSL";
  public static final String encryptionMethodNoEncryption = "noEncryption";
  /**
   * encryptionMethodSslIndex and encryptionMethodNoEncryptionIndex are positions in this array, so
   * reordering the options means changing both; the SSL default is entry 0.
   */
  public static final String[] encryptionMethodOptions = { "SSL", "noEncryption" };
  public static final int encryptionMethodSslIndex = 0;
  public static final int encryptionMethodNoEncryptionIndex = 1;
  public static final String encryptionMethodDefault = "SSL";
  public static final String failOnIncompleteData = "failOnIncompleteData";
  public static final boolean failOnIncompleteDataDefault = false;
  public static final String oauthCode = "oauthcode";
  public static final String scope = "scope";
  public static final String debugFetchJustOnePage = "debugFetchJustOnePage";
  public static final boolean debugFetchJustOnePageDefault = false;
  public static final String portNumber = "portNumber";
  public static final int portNumberDefault = 0;
  public static final int portNumberMin = 0;
  public static final int portNumberMax = 65535;
  public static final String proxyHost = "proxyhost";
  public static final String proxyHostDefault = "";
  public static final String proxyPassword = "proxypassword";
  public static final String proxyPort = "proxyport";
  public static final int proxyPortDefault = 0;
  public static final int proxyPortMin = 0;
  public static final int proxyPortMax = 65535;
  public static final String proxyUser = "proxyuser";
  public static final String proxyUserDefault = "";
  public static final String readAhead = "readahead";
  public static final int readAheadDefault = 0;
  public static final int readAheadMin = 0;
  public static final int readAheadMax = 100;
  public static final String refreshSchema = "refreshschema";
  public static final boolean refreshSchemaDefault = false;
  public static final String refreshToken = "refreshtoken";
  public static final String serverName = "serverName";
  public static final String serverPath = "serverpath";
  public static final String serverPathDefault = "";
  public static final String wsFetchSize = "wsfetchsize";
  public static final int wsFetchSizeDefault = 1000;
  public static final int wsFetchSizeMin = 1;
  public static final int wsFetchSizeMax = 1000;
  public static final String wsPoolSize = "wspoolsize";
  public static final int wsPoolSizeDefault = 1;
  public static final int wsPoolSizeMin = 0;
  public static final int wsPoolSizeMax = 1000;
  public static final String wsRetryCount = "wsretrycount";
  /**
   * Has a default but no bounds, matching its registration as an unbounded integer property.
   */
  public static final int wsRetryCountDefault = 0;
  public static final String wsTimeout = "wstimeout";
  public static final int wsTimeoutDefault = 120;
  public static final int wsTimeoutMin = 0;
  public static final int wsTimeoutMax = 21474836;
  /**
   * Must stay below encryptionMethodOptions: static fields initialize in textual order and the
   * constructor reads that array for the encryptionmethod choice, so an earlier INSTANCE would
   * pass null. The other constants are compile-time constants, so their order does not matter.
   */
  public static final EloquaSessionTemplate INSTANCE = new EloquaSessionTemplate();
  
  private EloquaSessionTemplate()
  {
    super("com.ibm.fluidquery.jdbc.eloqua.EloquaLocal");
    
    // oauthcode, refreshtoken, accesstoken, clientsecret, clientid and later proxypassword go
    // through addSecretProperty rather than addStringProperty.
    super.getProperties().addSecretProperty("oauthcode", false, null);
    
    super.getProperties().addSecretProperty("refreshtoken", true, null);
    
    super.getProperties().addStringProperty("scope", false, false, false, null, null);
    
    super.getProperties().addSecretProperty("accesstoken", false, null);
    
    super.getProperties().addSecretProperty("clientsecret", true, null);
    
    super.getProperties().addSecretProperty("clientid", true, null);
    
    super.getProperties().addBooleanProperty("refreshschema", false, false, false, Boolean.valueOf(false), null);
    
    // Integer registrations pass the default, minimum and maximum after the three flags; 120, 0
    // and 21474836 here are the wsTimeout constants.
    super.getProperties().addIntegerProperty("wstimeout", false, false, false, Integer.valueOf(120), 0, 21474836, null);
    
    super.getProperties().addUnboundedIntegerProperty("wsretrycount", false, false, false, Integer.valueOf(0), null);
    
    // wspoolsize and wsfetchsize also get a SizeValidator besides their numeric range.
    super.getProperties().addIntegerProperty("wspoolsize", false, false, false, Integer.valueOf(1), 0, 1000, new SizeValidator());
    
    super.getProperties().addIntegerProperty("wsfetchsize", false, false, false, Integer.valueOf(1000), 1, 1000, new SizeValidator());
    
    super.getProperties().addIntegerProperty("readahead", false, false, false, Integer.valueOf(0), 0, 100, null);
    
    super.getProperties().addStringProperty("proxyuser", false, false, false, "", new StringValidator());
    
    super.getProperties().addIntegerProperty("proxyport", false, false, false, Integer.valueOf(0), 0, 65535, null);
    
    super.getProperties().addSecretProperty("proxypassword", true, null);
    
    super.getProperties().addStringProperty("proxyhost", false, false, false, "", new StringValidator());
    
    // serverpath, portNumber, serverName, encryptionmethod, company and authenticationmethod pass
    // true for the first two flags, where the tuning properties pass false.
    super.getProperties().addStringProperty("serverpath", true, true, false, "", null);
    
    super.getProperties().addIntegerProperty("portNumber", true, true, false, Integer.valueOf(0), 0, 65535, null);
    
    super.getProperties().addStringProperty("serverName", true, true, false, null, null);
    
    super.getProperties().addChoiceProperty("encryptionmethod", true, true, false, "SSL", encryptionMethodOptions, null);
    
    super.getProperties().addIntegerProperty("wsfetchsize", false, false, false, Integer.valueOf(1000), 1, 1000, null);
    
    // company is the only property given a NonEmptyValidator, and it is also the first piece of
    // the user ID and password scheme's list.
    super.getProperties().addStringProperty("company", true, true, false, null, new NonEmptyValidator());
    
    super.getProperties().addBooleanProperty("enableBulkApi", false, false, false, Boolean.valueOf(true), null);
    
    // Each bulk registration repeats its constants as literals; bulkTimeout, for example, gets
    // 18000, 3600 and 1209600.
    super.getProperties().addIntegerProperty("bulkTimeout", false, false, false, Integer.valueOf(18000), 3600, 1209600, null);
    
    super.getProperties().addIntegerProperty("bulkPollDuration", false, false, false, Integer.valueOf(3600), 10, 36000, null);
    
    super.getProperties().addIntegerProperty("bullPollInterval", false, false, false, Integer.valueOf(5000), 100, 120000, null);
    
    super.getProperties().addIntegerProperty("bulkActivitySlack", false, false, false, Integer.valueOf(5), 0, 99, null);
    
    super.getProperties().addIntegerProperty("bulkPageSize", false, false, false, Integer.valueOf(5000), 100, 50000, null);
    
    super.getProperties().addIntegerProperty("bulkActivityPagesize", false, false, false, Integer.valueOf(50000), 100, 50000, null);
    
    super.getProperties().addIntegerProperty("bulkTopThreshold", false, false, false, Integer.valueOf(1000), 0, 1000, null);
    
    super.getProperties().addBooleanProperty("failOnIncompleteData", false, false, false, Boolean.valueOf(false), null);
    
    super.getProperties().addBooleanProperty("debugFetchJustOnePage", false, false, false, Boolean.valueOf(false), null);
    
    super.getProperties().addBooleanProperty("debugDisablePushing", false, false, false, Boolean.valueOf(false), null);
    
    // _userhash has no public constant in this class and is checked by
    // SessionTemplate.UserHashValidator.
    super.getProperties().addStringProperty("_userhash", true, false, false, "", new SessionTemplate.UserHashValidator());
    
    // The two choices are spelled exactly as the names of the two schemes built in
    // getAuthenticationModels, with UserIDPassword as the default.
    super.getProperties().addChoiceProperty("authenticationmethod", true, true, false, "UserIDPassword", new String[] { "UserIDPassword", "OAuth" }, null);
  }
  
  @Override
  public AuthScheme[] getAuthenticationModels()
  {
    // Builds new scheme objects on each call. The basic scheme's list holds the property names
    // company, user and password, with a quoted backslash between the first two and a quoted colon
    // between the last two; the OAuth builder receives the service's authorize and token endpoints
    // and the single scope full.
    return new AuthScheme[] { new BasicAuthScheme("UserIDPassword", null, null, new String[] { "company", "'\\'", "user", "':'", "password" }), new EloquaOAuthTokenBuilder("OAuth", null, null, true, false, "https://login.eloqua.com/auth/oauth2/authorize", "https://login.eloqua.com/auth/oauth2/token", null, null, null, null, new String[] { "full" }, null) };
  }
}
