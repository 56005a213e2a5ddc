/*
 * Rebuilds an EloquaDataSource's settings from a JNDI Reference. The superclass loads its part
 * first. Then each known key present in the reference is read, converted from its string content,
 * and assigned; a key that is absent leaves the field at its initializer. The keys mirror those
 * written by EloquaDataSource.implAddProperties. Two more keys, portNumber and serverName, are
 * applied through setters rather than through fields declared in EloquaDataSource.
 */
package com.ibm.fluidquery.jdbcx.eloqua;

import com.ibm.fluidquery.eloquaphoenix.jdbcx.CloudDataSourceLoader;
import com.ibm.fluidquery.jdbcx.eloquabase.BaseDataSource;

import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 * The data source factory loads the Eloqua specific properties of a
 * data source from its reference.
 */
public class EloquaDataSourceFactory extends CloudDataSourceLoader {

	@Override
	protected void implLoadProperties(Reference ref, BaseDataSource base_ds) {

		super.implLoadProperties(ref, base_ds);

		// The cast requires the data source passed in to be an EloquaDataSource; any other type
		// throws ClassCastException.
		EloquaDataSource es = (EloquaDataSource) base_ds;

		// The whole sequence sits in one try block. A NullPointerException at any step ends
		// loading at that key: keys read before it keep their loaded values, the rest keep their
		// defaults, and no error reaches the caller. Other exceptions propagate.
		try {
			// Each test assigns ra and checks it in one expression, so a key missing from the
			// reference is simply skipped.
			RefAddr ra = null;

			if ((ra = ref.get("accesstoken")) != null) {
				es.accessToken = (String) ra.getContent();
			}
			if ((ra = ref.get("bulkActivityPagesize")) != null) {
				// Integer.parseInt is not guarded: content such as "5k" throws
				// NumberFormatException, which the catch below does not handle, and later keys are
				// left unread.
				es.activityBulkPagesize = Integer.parseInt((String) ra.getContent());
			}
			if ((ra = ref.get("bulkActivitySlack")) != null) {
				es.activitySlackPercent = Integer.parseInt((String) ra.getContent());
			}
			if ((ra = ref.get("bulkPageSize")) != null) {
				es.bulkPagesize = Integer.parseInt((String) ra.getContent());
			}
			if ((ra = ref.get("bulkPollDuration")) != null) {
				es.bulkPollDuration = Integer.parseInt((String) ra.getContent());
			}
			if ((ra = ref.get("bullPollInterval")) != null) {
				es.bulkPollInterval = Integer.parseInt((String) ra.getContent());
			}
			if ((ra = ref.get("bulkTimeout")) != null) {
				es.bulkTimeout = Integer.parseInt((String) ra.getContent());
			}
			if ((ra = ref.get("bulkTopThreshold")) != null) {
				es.bulkTopThreshold = Integer.parseInt((String) ra.getContent());
			}
			if ((ra = ref.get("clientid")) != null) {
				es.clientId = (String) ra.getContent();
			}
			if ((ra = ref.get("clientsecret")) != null) {
				es.clientSecret = (String) ra.getContent();
			}
			if ((ra = ref.get("company")) != null) {
				es.company = (String) ra.getContent();
			}
			if ((ra = ref.get("enableBulkApi")) != null) {
				// Boolean.parseBoolean returns true only for "true" in any letter case; any other
				// text, for example "yes", sets false.
				es.enableBulkapi = Boolean.parseBoolean((String) ra.getContent());
			}
			if ((ra = ref.get("encryptionmethod")) != null) {
				es.encryptionMethod = (String) ra.getContent();
			}
			if ((ra = ref.get("failOnIncompleteData")) != null) {
				es.failOnIncompleteData = Boolean.parseBoolean((String) ra.getContent());
			}
			if ((ra = ref.get("oauthcode")) != null) {
				es.oauthCode = (String) ra.getContent();
			}
			if ((ra = ref.get("scope")) != null) {
				es.oauthScope = (String) ra.getContent();
			}
			// Read under a key that EloquaDataSource.implAddProperties does not write, and applied
			// through setPortNumber; serverName below is handled the same way with setServerName.
			if ((ra = ref.get("portNumber")) != null) {
				es.setPortNumber(Integer.parseInt((String) ra.getContent()));
			}
			if ((ra = ref.get("proxyhost")) != null) {
				es.proxyhost = (String) ra.getContent();
			}
			if ((ra = ref.get("proxypassword")) != null) {
				es.proxypassword = (String) ra.getContent();
			}
			if ((ra = ref.get("proxyport")) != null) {
				es.proxyport = Integer.parseInt((String) ra.getContent());
			}
			if ((ra = ref.get("proxyuser")) != null) {
				es.proxyuser = (String) ra.getContent();
			}
			if ((ra = ref.get("readahead")) != null) {
				es.readAheadThreads = Integer.parseInt((String) ra.getContent());
			}
			if ((ra = ref.get("refreshschema")) != null) {
				es.refreshSchema = Boolean.parseBoolean((String) ra.getContent());
			}
			if ((ra = ref.get("refreshtoken")) != null) {
				es.refreshToken = (String) ra.getContent();
			}
			if ((ra = ref.get("serverName")) != null) {
				es.setServerName((String) ra.getContent());
			}
			if ((ra = ref.get("serverpath")) != null) {
				es.serverPath = (String) ra.getContent();
			}
			if ((ra = ref.get("wsfetchsize")) != null) {
				es.wsFetchSize = Integer.parseInt((String) ra.getContent());
			}
			if ((ra = ref.get("wspoolsize")) != null) {
				es.wsPoolSize = Integer.parseInt((String) ra.getContent());
			}
			if ((ra = ref.get("wsretrycount")) != null) {
				es.wsRetryCount = Integer.parseInt((String) ra.getContent());
			}
			if ((ra = ref.get("wstimeout")) != null) {
				es.wsTimeout = Integer.parseInt((String) ra.getContent());
			}
		}
		catch (NullPointerException e) {
			// ignore this exception flow/discard the error
		}
	}
}
