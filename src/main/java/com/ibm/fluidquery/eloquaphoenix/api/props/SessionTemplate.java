package com.ibm.fluidquery.eloquaphoenix.api.props;

import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.auth.AuthScheme;
import com.ibm.fluidquery.eloquaphoenix.api.core.CoreUtils;

/**
 * The session properties of a REST driver. Besides what the driver registers, every session reads
 * the login (user, password) and the debug options (recordrestevents, debugrecord,
 * debugplayback), so they are registered here.
 */
public abstract class SessionTemplate extends PropertyGroup {

    public SessionTemplate(String bundleName) {
        super(bundleName);
        getProperties().addStringProperty("user", true, false, false, null, null);
        getProperties().addSecretProperty("password", true, null);
        getProperties().addBooleanProperty("recordrestevents", false, false, false, Boolean.FALSE, null);
        getProperties().addStringProperty("debugrecord", false, false, false, "", null);
        getProperties().addStringProperty("debugplayback", false, false, false, "", null);
    }

    /**
     * New scheme objects, one per authentication method the driver offers.
     */
    public abstract AuthScheme[] getAuthenticationModels();

    /**
     * Fills an empty user hash with the digest of the user and password, so that sessions of the
     * same login can be told apart from others.
     */
    public static class UserHashValidator extends PropertyValidator {
        @Override
        public void normalizeValue(DriverBase driver, PropertyDescriptor property, ConnectionOptions properties) {
            String hash = properties.getString(property.getKey());
            if (hash == null || hash.isEmpty()) {
                char[] password = properties.getChars("password");
                properties.put(property.getKey(), CoreUtils.digest(properties.getString("user") + ':' + (password == null ? "" : new String(password))));
            }
        }
    }
}
