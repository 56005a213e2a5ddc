package com.ibm.fluidquery.eloquaphoenix.api.props;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.ExceptionFactory;

import java.util.Map;
import java.util.Properties;

/**
 * A set of connection properties with their defaults, ranges and choices, named after the message
 * bundle of the driver that registers them.
 */
public class PropertyGroup {
    private final PropertyRegistry properties = new PropertyRegistry();

    public PropertyGroup(String bundleName) {
    }

    public PropertyRegistry getProperties() {
        return properties;
    }

    /**
     * Reads the given text values into typed options: each registered property takes its given
     * value (keys matched without regard to case) or its default, and values of unregistered keys
     * are kept as given. The validators then run in registration order. A refused value throws an
     * AuthException.
     */
    public ConnectionOptions resolve(DriverBase driver, Properties given) {
        ConnectionOptions options = new ConnectionOptions();
        for (Map.Entry<Object, Object> e : given.entrySet()) {
            String key = String.valueOf(e.getKey());
            PropertyDescriptor d = properties.get(key);
            Object value = e.getValue();
            if (d != null && value instanceof String)
                value = d.convert((String) value);
            options.put(d == null ? key : d.getKey(), value);
        }
        for (PropertyDescriptor d : properties.getAll())
            if (!options.contains(d.getKey()) && d.getDefaultValue() != null)
                options.put(d.getKey(), d.getDefaultValue());
        for (PropertyDescriptor d : properties.getAll())
            if (d.getValidator() != null)
                d.getValidator().normalizeValue(driver, d, options);
        return options;
    }

    static AuthException missing(String key) {
        return ExceptionFactory.create(null, 9950, 0, new String[] { key });
    }

    static AuthException invalid(String key, String value) {
        return ExceptionFactory.create(null, 9951, 0, new String[] { key, value });
    }

    static AuthException outOfRange(String key, int value, Integer min, Integer max) {
        return ExceptionFactory.create(null, 9952, 0, new String[] { key, String.valueOf(value), String.valueOf(min), String.valueOf(max) });
    }

    static AuthException notAChoice(String key, String value, String[] choices) {
        return ExceptionFactory.create(null, 9953, 0, new String[] { key, value, String.join(", ", choices) });
    }
}
