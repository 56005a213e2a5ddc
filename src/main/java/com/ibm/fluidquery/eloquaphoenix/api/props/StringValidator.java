package com.ibm.fluidquery.eloquaphoenix.api.props;

import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;

/**
 * Trims the value; an absent value becomes the property's default.
 */
public class StringValidator extends PropertyValidator {
    @Override
    public void normalizeValue(DriverBase driver, PropertyDescriptor property, ConnectionOptions properties) {
        String value = properties.getString(property.getKey());
        properties.put(property.getKey(), value == null ? property.getDefaultValue() : value.trim());
    }
}
