package com.ibm.fluidquery.eloquaphoenix.api.props;

import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;

/**
 * Checks, and may rewrite, the value of one property once all values are read and typed. A
 * refused value throws an AuthException.
 */
public abstract class PropertyValidator {
    public abstract void normalizeValue(DriverBase driver, PropertyDescriptor property, ConnectionOptions properties);
}
