package com.ibm.fluidquery.eloquaphoenix.api.data;

/** A value that is already the Java object it stands for. */
public class ObjectValue implements DataValue {

    private final Object value;

    public ObjectValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
