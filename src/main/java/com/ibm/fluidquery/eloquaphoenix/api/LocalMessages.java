package com.ibm.fluidquery.eloquaphoenix.api;

import com.ibm.fluidquery.jdbc.eloquabase.BaseLocalMessages;

/**
 * Base of the driver-specific message id classes; BaseMessages casts them to BaseLocalMessages.
 */
public class LocalMessages extends BaseLocalMessages {
}
