/*
 * Replaces the URL-derived attribute with a log configuration file: the logconfigfile property is
 * resolved against a default from the subclass, and the database URL comes back unchanged when
 * neither gives a file.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.jdbc.eloquabase.BaseDriver;
import com.ibm.fluidquery.jdbc.eloquabase.ConnectionProperties;

public abstract class LogConfigDriver extends BaseDriver {

	private static String revision = "$Revision: #1 $";
	
	@Override
	protected String filterAttributes(String databaseURL, ConnectionProperties props) {
		String configFile = props.getValue("logconfigfile");
		configFile = EloquaConnection.resolveLogConfigFile(configFile, defaultLogConfigFile(props));
		if (configFile == null) {
			return databaseURL;
		}
		return configFile;
	}
	
	protected abstract String defaultLogConfigFile(ConnectionProperties props);
	
}
