package com.ibm.fluidquery.eloquaphoenix.api.props;

/**
 * One registered property: its key, value type, default, integer range or choices, and the
 * validator run on its value.
 */
public class PropertyDescriptor {
    /** The value types a property can hold. */
    public enum Type { STRING, BOOLEAN, INTEGER, CHOICE, SECRET }

    private final String key;
    private final Type type;
    private final Object defaultValue;
    private final Integer min;
    private final Integer max;
    private final String[] choices;
    private final PropertyValidator validator;

    PropertyDescriptor(String key, Type type, Object defaultValue, Integer min, Integer max, String[] choices,
            PropertyValidator validator) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.choices = choices;
        this.validator = validator;
    }

    public String getKey() {
        return key;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Integer getMin() {
        return min;
    }

    public Integer getMax() {
        return max;
    }

    /**
     * Turns the text given for this property into its typed value (Boolean, Integer, char[] or
     * String), checking the range and the choices. A choice is matched without regard to case
     * and stored in its registered spelling.
     */
    Object convert(String text) {
        switch (type) {
            case BOOLEAN:
                return Boolean.valueOf(text.trim());
            case SECRET:
                return text.toCharArray();
            case INTEGER: {
                int value;
                try {
                    value = Integer.parseInt(text.trim());
                } catch (NumberFormatException e) {
                    throw PropertyGroup.invalid(key, text);
                }
                if (min != null && value < min || max != null && value > max)
                    throw PropertyGroup.outOfRange(key, value, min, max);
                return value;
            }
            case CHOICE:
                for (String choice : choices)
                    if (choice.equalsIgnoreCase(text.trim()))
                        return choice;
                throw PropertyGroup.notAChoice(key, text, choices);
            default:
                return text;
        }
    }

    PropertyValidator getValidator() {
        return validator;
    }
}
