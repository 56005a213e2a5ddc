/*
 * Holds the Eloqua connection settings of a cloud data source and turns them into two outputs. The
 * first is a set of JNDI Reference entries, written by implAddProperties and read back by
 * EloquaDataSourceFactory. The second is a name/value string built by
 * implGetPropertyNameValuePairs. Both start from the superclass's output. The reference keys are
 * the contract with the factory, so a key renamed here must be renamed there too, including the
 * spelling "bullPollInterval". Fields are package-private so the factory, in the same package,
 * assigns them directly instead of calling the setters.
 */
package com.ibm.fluidquery.jdbcx.eloqua;

import com.ibm.fluidquery.eloquaphoenix.jdbcx.CloudDataSource;

import java.sql.SQLException;

import javax.naming.Reference;

/**
 * The EloquaDataSource class is used to provide connections for the Eloqua cloud
 * service.
 */
public class EloquaDataSource extends CloudDataSource {
	private static final long serialVersionUID = 1L;

	/*
	 * Data source specific properties
	 */
	String accessToken;
	/**
	 * Each default here must match the constant compared against in implAddProperties. If the two
	 * differ, a value equal to the constant is omitted from the reference, and the factory's new
	 * instance then holds this field default instead.
	 */
	Integer activityBulkPagesize = 50000;
	Integer activitySlackPercent = 5;
	Integer bulkPagesize = 5000;
	/**
	 * 60*60 is 3600 and bulkTimeout's 5*60*60 is 18000; implAddProperties compares against the
	 * same expressions.
	 */
	Integer bulkPollDuration = 60*60;
	Integer bulkPollInterval = 5000;
	Integer bulkTimeout = 5*60*60;
	Integer bulkTopThreshold = 1000;
	String clientId;
	String clientSecret;
	String company;
	/**
	 * Boolean flags are stored only when they differ from these defaults: enableBulkapi only when
	 * false, and failOnIncompleteData and refreshSchema only when true.
	 */
	Boolean enableBulkapi = true;
	String encryptionMethod = "SSL";
	Boolean failOnIncompleteData = false;
	String oauthCode;
	String oauthScope;
	String proxyhost = "";
	String proxypassword;
	/**
	 * A proxyport of 0 is left out of the reference, so a source rebuilt by the factory keeps 0 as
	 * well; readAheadThreads behaves the same way.
	 */
	Integer proxyport = 0;
	String proxyuser = "";
	Integer readAheadThreads = 0;
	Boolean refreshSchema = false;
	String refreshToken;
	String serverPath = "";
	Integer wsFetchSize = 1000;
	Integer wsPoolSize = 1;
	Integer wsRetryCount = 0;
	Integer wsTimeout = 120;

	/**
	 * Stores the data source specific properties in the reference;
	 * most of them only when they differ from their defaults.
	 */
    @Override
    protected void implAddProperties(Reference ref) {
        // The superclass writes its own entries before the Eloqua-specific ones are added.
        super.implAddProperties(ref);

		// The credential and identity values (accesstoken, clientid, clientsecret, company,
		// oauthcode, scope, proxypassword, refreshtoken) are passed on every call, with no
		// comparison to a default.
		upsertReference(ref, "accesstoken", accessToken);
		// Each Integer field is unboxed for the comparison, so it must not be null here. Example:
		// a bulkPagesize of 2000 differs from 5000 and is stored as "2000", while 5000 is skipped,
		// and the factory's new instance falls back to that same default.
		if (activityBulkPagesize != 50000)
			upsertReference(ref, "bulkActivityPagesize", Integer.toString(activityBulkPagesize));
		if (activitySlackPercent != 5)
			upsertReference(ref, "bulkActivitySlack", Integer.toString(activitySlackPercent));
		if (bulkPagesize != 5000)
			upsertReference(ref, "bulkPageSize", Integer.toString(bulkPagesize));
		if (bulkPollDuration != 60*60)
			upsertReference(ref, "bulkPollDuration", Integer.toString(bulkPollDuration));
		if (bulkPollInterval != 5000)
			upsertReference(ref, "bullPollInterval", Integer.toString(bulkPollInterval));
		if (bulkTimeout != 5*60*60)
			upsertReference(ref, "bulkTimeout", Integer.toString(bulkTimeout));
		if (bulkTopThreshold != 1000)
			upsertReference(ref, "bulkTopThreshold", Integer.toString(bulkTopThreshold));
		upsertReference(ref, "clientid", clientId);
		upsertReference(ref, "clientsecret", clientSecret);
		upsertReference(ref, "company", company);
		// Written only when false, as the string "false", which the factory's Boolean.parseBoolean
		// turns back into false.
		if (!enableBulkapi)
			upsertReference(ref, "enableBulkApi", Boolean.toString(enableBulkapi));
		if (encryptionMethod != "SSL")
			upsertReference(ref, "encryptionmethod", encryptionMethod);
		if (failOnIncompleteData)
			upsertReference(ref, "failOnIncompleteData", Boolean.toString(failOnIncompleteData));
		upsertReference(ref, "oauthcode", oauthCode);
		upsertReference(ref, "scope", oauthScope);
		if (proxyhost != "")
			upsertReference(ref, "proxyhost", proxyhost);
		upsertReference(ref, "proxypassword", proxypassword);
		if (proxyport != 0)
			upsertReference(ref, "proxyport", Integer.toString(proxyport));
		if (proxyuser != "")
			upsertReference(ref, "proxyuser", proxyuser);
		if (readAheadThreads != 0)
			upsertReference(ref, "readahead", Integer.toString(readAheadThreads));
		if (refreshSchema)
			upsertReference(ref, "refreshschema", Boolean.toString(refreshSchema));
		upsertReference(ref, "refreshtoken", refreshToken);
		if (serverPath != "")
			upsertReference(ref, "serverpath", serverPath);
		if (wsFetchSize != 1000)
			upsertReference(ref, "wsfetchsize", Integer.toString(wsFetchSize));
		if (wsPoolSize != 1)
			upsertReference(ref, "wspoolsize", Integer.toString(wsPoolSize));
		if (wsRetryCount != 0)
			upsertReference(ref, "wsretrycount", Integer.toString(wsRetryCount));
		if (wsTimeout != 120)
			upsertReference(ref, "wstimeout", Integer.toString(wsTimeout));
    }

     @Override
     protected String implGetPropertyNameValuePairs()
       	throws SQLException
    {
	// Unlike implAddProperties, this method appends every property whether or not it holds its
	// default, after the superclass's pairs.
	StringBuilder sb = new StringBuilder(super.implGetPropertyNameValuePairs());

		append(sb, "accesstoken", accessToken);
		// intValue and booleanValue unbox explicitly, so a null boxed field throws
		// NullPointerException from this method instead of being appended.
		append(sb, "bulkActivityPagesize", activityBulkPagesize.intValue());
		append(sb, "bulkActivitySlack", activitySlackPercent.intValue());
		append(sb, "bulkPageSize", bulkPagesize.intValue());
		append(sb, "bulkPollDuration", bulkPollDuration.intValue());
		append(sb, "bullPollInterval", bulkPollInterval.intValue());
		append(sb, "bulkTimeout", bulkTimeout.intValue());
		append(sb, "bulkTopThreshold", bulkTopThreshold.intValue());
		append(sb, "clientid", clientId);
		append(sb, "clientsecret", clientSecret);
		append(sb, "company", company);
		append(sb, "enableBulkApi", enableBulkapi.booleanValue());
		append(sb, "encryptionmethod", encryptionMethod);
		append(sb, "failOnIncompleteData", failOnIncompleteData.booleanValue());
		append(sb, "oauthcode", oauthCode);
		append(sb, "scope", oauthScope);
		append(sb, "proxyhost", proxyhost);
		append(sb, "proxypassword", proxypassword);
		append(sb, "proxyport", proxyport.intValue());
		append(sb, "proxyuser", proxyuser);
		append(sb, "readahead", readAheadThreads.intValue());
		append(sb, "refreshschema", refreshSchema.booleanValue());
		append(sb, "refreshtoken", refreshToken);
		append(sb, "serverpath", serverPath);
		append(sb, "wsfetchsize", wsFetchSize.intValue());
		append(sb, "wspoolsize", wsPoolSize.intValue());
		append(sb, "wsretrycount", wsRetryCount.intValue());
		append(sb, "wstimeout", wsTimeout.intValue());

        return sb.toString();
    }

	/**
	 * Getters and setters
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getAccessToken() {
		return accessToken;
	}
	public void setActivityBulkPagesize(Integer activityBulkPagesize) {
		this.activityBulkPagesize = activityBulkPagesize;
	}
	public Integer getActivityBulkPagesize() {
		return activityBulkPagesize;
	}
	public void setActivitySlackPercent(Integer activitySlackPercent) {
		this.activitySlackPercent = activitySlackPercent;
	}
	public Integer getActivitySlackPercent() {
		return activitySlackPercent;
	}
	public void setBulkPagesize(Integer bulkPagesize) {
		this.bulkPagesize = bulkPagesize;
	}
	public Integer getBulkPagesize() {
		return bulkPagesize;
	}
	public void setBulkPollDuration(Integer bulkPollDuration) {
		this.bulkPollDuration = bulkPollDuration;
	}
	public Integer getBulkPollDuration() {
		return bulkPollDuration;
	}
	public void setBulkPollInterval(Integer bulkPollInterval) {
		this.bulkPollInterval = bulkPollInterval;
	}
	public Integer getBulkPollInterval() {
		return bulkPollInterval;
	}
	public void setBulkTimeout(Integer bulkTimeout) {
		this.bulkTimeout = bulkTimeout;
	}
	public Integer getBulkTimeout() {
		return bulkTimeout;
	}
	public void setBulkTopThreshold(Integer bulkTopThreshold) {
		this.bulkTopThreshold = bulkTopThreshold;
	}
	public Integer getBulkTopThreshold() {
		return bulkTopThreshold;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getClientId() {
		return clientId;
	}
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
	public String getClientSecret() {
		return clientSecret;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getCompany() {
		return company;
	}
	public void setEnableBulkapi(Boolean enableBulkapi) {
		this.enableBulkapi = enableBulkapi;
	}
	public Boolean getEnableBulkapi() {
		return enableBulkapi;
	}
	public void setEncryptionMethod(String encryptionMethod) {
		this.encryptionMethod = encryptionMethod;
	}
	public String getEncryptionMethod() {
		return encryptionMethod;
	}
	public void setFailOnIncompleteData(Boolean failOnIncompleteData) {
		this.failOnIncompleteData = failOnIncompleteData;
	}
	public Boolean getFailOnIncompleteData() {
		return failOnIncompleteData;
	}
	public void setOauthCode(String oauthCode) {
		this.oauthCode = oauthCode;
	}
	public String getOauthCode() {
		return oauthCode;
	}
	public void setOauthScope(String oauthScope) {
		this.oauthScope = oauthScope;
	}
	public String getOauthScope() {
		return oauthScope;
	}
	public void setProxyhost(String proxyhost) {
		this.proxyhost = proxyhost;
	}
	public String getProxyhost() {
		return proxyhost;
	}
	public void setProxypassword(String proxypassword) {
		this.proxypassword = proxypassword;
	}
	public String getProxypassword() {
		return proxypassword;
	}
	public void setProxyport(Integer proxyport) {
		this.proxyport = proxyport;
	}
	public Integer getProxyport() {
		return proxyport;
	}
	public void setProxyuser(String proxyuser) {
		this.proxyuser = proxyuser;
	}
	public String getProxyuser() {
		return proxyuser;
	}
	public void setReadAheadThreads(Integer readAheadThreads) {
		this.readAheadThreads = readAheadThreads;
	}
	public Integer getReadAheadThreads() {
		return readAheadThreads;
	}
	public void setRefreshSchema(Boolean refreshSchema) {
		this.refreshSchema = refreshSchema;
	}
	public Boolean getRefreshSchema() {
		return refreshSchema;
	}
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
	public String getRefreshToken() {
		return refreshToken;
	}
	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}
	public String getServerPath() {
		return serverPath;
	}
	public void setWsFetchSize(Integer wsFetchSize) {
		this.wsFetchSize = wsFetchSize;
	}
	public Integer getWsFetchSize() {
		return wsFetchSize;
	}
	/**
	 * The WS-capitalized accessors are a second spelling for the same field. setWSFetchSize and
	 * setWsFetchSize overwrite each other, and either getter returns the last value set. The pool
	 * size, retry count and timeout pairs below work the same way.
	 */
	public void setWSFetchSize(Integer wsFetchSize) {
		this.wsFetchSize = wsFetchSize;
	}
	public Integer getWSFetchSize() {
		return wsFetchSize;
	}
	public void setWsPoolSize(Integer wsPoolSize) {
		this.wsPoolSize = wsPoolSize;
	}
	public Integer getWsPoolSize() {
		return wsPoolSize;
	}
	public void setWSPoolSize(Integer wsPoolSize) {
		this.wsPoolSize = wsPoolSize;
	}
	public Integer getWSPoolSize() {
		return wsPoolSize;
	}
	public void setWsRetryCount(Integer wsRetryCount) {
		this.wsRetryCount = wsRetryCount;
	}
	public Integer getWsRetryCount() {
		return wsRetryCount;
	}
	public void setWSRetryCount(Integer wsRetryCount) {
		this.wsRetryCount = wsRetryCount;
	}
	public Integer getWSRetryCount() {
		return wsRetryCount;
	}
	public void setWsTimeout(Integer wsTimeout) {
		this.wsTimeout = wsTimeout;
	}
	public Integer getWsTimeout() {
		return wsTimeout;
	}
	/**
	 * setWsTimeout and setWSTimeout both write wsTimeout, whose default of 120 is left out of the
	 * reference.
	 */
	public void setWSTimeout(Integer wsTimeout) {
		this.wsTimeout = wsTimeout;
	}
	public Integer getWSTimeout() {
		return wsTimeout;
	}
}
