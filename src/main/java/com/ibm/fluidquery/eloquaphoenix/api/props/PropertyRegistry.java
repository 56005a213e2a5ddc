/*
 * Keeps the descriptors a group registers, keyed by lower-cased name so lookups ignore case and
 * held in registration order, which PropertyGroup.resolve follows when it applies defaults and
 * runs validators. Each add method builds a descriptor of one type; the boolean flags take no part
 * in it.
 */
package com.ibm.fluidquery.eloquaphoenix.api.props;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * The properties a group registers, in registration order; registering a key again replaces the
 * earlier entry.
 */
public class PropertyRegistry {
    private final LinkedHashMap<String, PropertyDescriptor> descriptors = new LinkedHashMap<>();

    private void add(PropertyDescriptor d) {
        // Lower-casing here and in get makes "User" and "user" the same entry; a later
        // registration replaces the earlier one but keeps its first position in the LinkedHashMap.
        descriptors.put(d.getKey().toLowerCase(), d);
    }

    public void addStringProperty(String key, boolean f1, boolean f2, boolean f3, String defaultValue, PropertyValidator validator) {
        add(new PropertyDescriptor(key, PropertyDescriptor.Type.STRING, defaultValue, null, null, null, validator));
    }

    public void addBooleanProperty(String key, boolean f1, boolean f2, boolean f3, Boolean defaultValue, PropertyValidator validator) {
        add(new PropertyDescriptor(key, PropertyDescriptor.Type.BOOLEAN, defaultValue, null, null, null, validator));
    }

    public void addIntegerProperty(String key, boolean f1, boolean f2, boolean f3, Integer defaultValue, int min, int max, PropertyValidator validator) {
        // The int bounds box to Integer, so convert and SizeValidator always see both limits; with
        // min 1 and max 100, 0 and 101 are refused.
        add(new PropertyDescriptor(key, PropertyDescriptor.Type.INTEGER, defaultValue, min, max, null, validator));
    }

    public void addUnboundedIntegerProperty(String key, boolean f1, boolean f2, boolean f3, Integer defaultValue, PropertyValidator validator) {
        // Null bounds make convert skip the range check for any int.
        add(new PropertyDescriptor(key, PropertyDescriptor.Type.INTEGER, defaultValue, null, null, null, validator));
    }

    public void addChoiceProperty(String key, boolean f1, boolean f2, boolean f3, String defaultValue, String[] choices, PropertyValidator validator) {
        add(new PropertyDescriptor(key, PropertyDescriptor.Type.CHOICE, defaultValue, null, null, choices, validator));
    }

    /** A secret has no default and is held as char[]. */
    public void addSecretProperty(String key, boolean f1, PropertyValidator validator) {
        add(new PropertyDescriptor(key, PropertyDescriptor.Type.SECRET, null, null, null, null, validator));
    }

    public PropertyDescriptor get(String key) {
        return descriptors.get(key.toLowerCase());
    }

    public Collection<PropertyDescriptor> getAll() {
        // A live view in registration order, so later registrations show up in it.
        return descriptors.values();
    }
}
