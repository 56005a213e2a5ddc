package com.ibm.fluidquery.eloquaphoenix.convert;

import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.data.DataValue;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ValueMetadata;

/**
 * Turns a row's DataValue into the Java object a column takes, within maxLength bytes and
 * maxStringLength characters.
 */
public abstract class ValueConverter {

    public abstract Object getValue(Session session, ValueMetadata valueMetadata, DataValue value,
        long maxLength, int maxStringLength);
}
