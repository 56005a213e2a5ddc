package com.ibm.fluidquery.eloquaphoenix.api.props;

import com.ibm.fluidquery.eloquaphoenix.api.SessionSettings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Typed connection option values (String, Boolean, Integer, char[] for secrets), keyed as the
 * properties were registered and looked up without regard to case.
 */
public class ConnectionOptions {
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> keys = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        String k = keys.get(key.toLowerCase());
        return k == null ? null : (T) values.get(k);
    }

    public void put(String key, Object value) {
        String old = keys.put(key.toLowerCase(), key);
        if (old != null && !old.equals(key))
            values.remove(old);
        values.put(key, value);
    }

    public boolean contains(String key) {
        return keys.containsKey(key.toLowerCase());
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof char[] ? new String((char[]) v) : v.toString();
    }

    public Integer getInteger(String key) {
        Object v = get(key);
        return v == null || v instanceof Integer ? (Integer) v : Integer.valueOf(v.toString().trim());
    }

    public Boolean getBoolean(String key) {
        Object v = get(key);
        return v == null || v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString().trim());
    }

    public char[] getChars(String key) {
        Object v = get(key);
        return v == null || v instanceof char[] ? (char[]) v : v.toString().toCharArray();
    }

    /** The typed values as a Properties table. */
    public Properties toProperties() {
        Properties p = new Properties();
        for (Map.Entry<String, Object> e : values.entrySet())
            if (e.getValue() != null)
                p.put(e.getKey(), e.getValue());
        return p;
    }

    /** key=value pairs separated by ';', with secret values masked, for logs. */
    public String toOptionsString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 0)
                sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue() instanceof char[] ? "****" : e.getValue());
        }
        return sb.toString();
    }

    /**
     * Replaces each {name} in the path with the option of that name, or else with the settings'
     * value; gives null when a name has neither.
     */
    public String resolve(String path, SessionSettings settings) {
        StringBuilder sb = new StringBuilder();
        int pos = 0, open;
        while ((open = path.indexOf('{', pos)) > -1) {
            int close = path.indexOf('}', open);
            if (close == -1)
                break;
            String name = path.substring(open + 1, close);
            Object value = contains(name) ? getString(name) : settings == null ? null : settings.getValue(name);
            if (value == null)
                return null;
            sb.append(path, pos, open).append(value);
            pos = close + 1;
        }
        return sb.append(path.substring(pos)).toString();
    }

    /** The first of the paths that resolves fully, or null. */
    public String resolve(String[] paths, SessionSettings settings) {
        for (String path : paths) {
            String resolved = resolve(path, settings);
            if (resolved != null)
                return resolved;
        }
        return null;
    }
}
