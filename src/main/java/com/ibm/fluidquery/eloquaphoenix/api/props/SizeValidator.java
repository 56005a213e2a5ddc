/*
 * Rechecks a resolved integer property against its registered bounds and throws the out-of-range
 * AuthException outside them; an absent value passes.
 */
package com.ibm.fluidquery.eloquaphoenix.api.props;

import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;

/**
 * Refuses a size outside the range the property was registered with.
 */
public class SizeValidator extends PropertyValidator {
    @Override
    public void normalizeValue(DriverBase driver, PropertyDescriptor property, ConnectionOptions properties) {
        Integer value = properties.getInteger(property.getKey());
        // Expects both bounds to be set, as addIntegerProperty registers them.
        if (value != null && (value < property.getMin() || value > property.getMax()))
            throw PropertyGroup.outOfRange(property.getKey(), value, property.getMin(), property.getMax());
    }
}
