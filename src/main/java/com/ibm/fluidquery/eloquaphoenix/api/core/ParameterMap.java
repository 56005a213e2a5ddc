package com.ibm.fluidquery.eloquaphoenix.api.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * A driver's parameters, in the order of the properties file they are read from: the
 * definitions of its standard tables, each key being &lt;Table&gt;*&lt;setting&gt;.
 */
public class ParameterMap extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public ParameterMap(InputStream in) throws IOException {
        new Properties() {
            private static final long serialVersionUID = 1L;

            @Override
            public synchronized Object put(Object key, Object value) {
                return ParameterMap.this.put((String) key, (String) value);
            }
        }.load(in);
    }
}
