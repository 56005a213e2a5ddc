package com.ibm.fluidquery.eloquaphoenix.api.auth;

import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.core.CoreUtils;
import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.DriverRegistry;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrConnection;
import com.ibm.fluidquery.eloquaphoenix.api.ExceptionFactory;

import java.net.URISyntaxException;
import java.util.Properties;

/**
 * Helper class that assists with connection settings.
 */
class ConnectionPropertyUtils {
    /**
     * Mask in {host} template values from ZephyrConnection 'serverName' (if avaliable) or 'serverName' coming from connection properties.
     * 
     * @param properties
     *            connection properties
     * @param template
     *            connection parameter
     * @return value of template after substitution
     */
    static String expandHostTemplate(Properties properties, String template) {
        if (template == null) {
            return null;
        }
        if (template.startsWith("{host}")) {
            // Drops the six characters of "{host}", so "{host}/login" leaves the remainder
            // "/login".
            final String remainder = template.substring(6);
            try {
                String encryptionMethod = (String) properties.get("encryptionmethod");
                // The port must be stored as an Integer; only URISyntaxException is converted
                // below, so other failures propagate as thrown.
                Integer portNumber = (Integer) properties.get("portNumber");
                String host = null;
                DriverBase eloquaDriver = DriverRegistry.findDriver((String) properties.get("DRIVER"));
                // The server name from a registered ZephyrConnection driver wins; the "serverName"
                // property is used only when that gives null.
                if (eloquaDriver instanceof ZephyrConnection) {
                    host = eloquaDriver.getBaseUrl();
                }
                if (host == null) {
                    host = (String) properties.get("serverName");
                }
                final String serverpath = (String) properties.get("serverpath");
                return Session.createUriBuilder(encryptionMethod, host, portNumber, serverpath, remainder, null).toString();
            } catch (URISyntaxException e) {
                throw ExceptionFactory.wrap(e);
            }
        } else {
            return template;
        }
    }

    /**
     * Search through array of options to see if a request is present
     * 
     * @param options
     *            set of options to search
     * @param word
     *            to search for
     * @return true if option is present else false
     */
    static boolean containsOption(String options[], String word) {
        // Options must be non-null; blank entries are skipped, and an empty array yields false.
        for (String cur : options) {
            if (CoreUtils.isBlank(cur)) {
                continue;
            }
            // Entries starting with a single quote are never matched, such as the "':'" entry in
            // the default field names.
            if (cur.charAt(0) == '\'') {
                continue;
            }
            // An entry may list alternatives split on '|', so "user|password" matches "password";
            // the comparison is exact and case-sensitive.
            String tokens[] = cur.split("\\|");
            for (String val : tokens) {
                if (val.equals(word)) {
                    return true;
                }
            }
        }
        return false;
    }

}
