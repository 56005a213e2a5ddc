/*
 * Checks one resolved property and throws the missing-value AuthException when it is absent or
 * holds only whitespace; otherwise leaves it unchanged.
 */
package com.ibm.fluidquery.eloquaphoenix.api.props;

import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;

/**
 * Refuses a missing or blank value.
 */
public class NonEmptyValidator extends PropertyValidator {
    @Override
    public void normalizeValue(DriverBase driver, PropertyDescriptor property, ConnectionOptions properties) {
        String value = properties.getString(property.getKey());
        if (value == null || value.trim().isEmpty())
            throw PropertyGroup.missing(property.getKey());
    }
}
