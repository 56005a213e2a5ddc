/*
 * Names the driver by its identifier, looks up error text in the message table of the Zephyr
 * connection with that identifier, and rewrites the base class's decorated messages to carry the
 * Zephyr build id from zephyr.properties.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrConnection;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrInfo;
import com.ibm.fluidquery.eloquautil.PropertiesLoader;

import java.util.Properties;

public abstract class DriverBase extends com.ibm.fluidquery.eloquaphoenix.api.DriverInfo {
    private static String revisionTag = "$Revision: #2 $";

    @Override
    public String getName() {
        return getIdentifier();
    }

    @Override
    public String describe(int errorCode) {
    	return ZephyrConnection.forName(getIdentifier()).getMessages().get(errorCode).getText();
    }

    @Override
    protected String decorateMessage(String baseMessage) {
        String result = super.decorateMessage(baseMessage);

        // Add Z and the build id of Zephyr:
        String productId = "??";

        // If the properties cannot be loaded, productId stays "??", and a missing buildid key also
        // gives "??".
        try {
            PropertiesLoader loader =
                new PropertiesLoader(ZephyrInfo.class, "zephyr.properties");
            Properties props = loader.load();
            productId = props.getProperty("buildid", "??");
        } catch (com.ibm.fluidquery.eloquautil.ResourceLoadException ex) {
            // ignore
        }

        String suffix = " (Z" + productId + ".";

        // Replace everything up to the first "(" in message with the suffix:
        int parenIndex = result.indexOf('(');
        // With no '(' in result, parenIndex is -1 and the whole message follows the suffix; for
        // "Err (X1) y" the return is " (Z" + productId + ".X1) y".
        return suffix + result.substring(parenIndex + 1);
    }


}
