package com.ibm.fluidquery.eloquaphoenix.api.type;

import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ZephyrDataType;

/**
 * The column types a driver produces, looked up by SQL type code; each has a name
 * (EloquaImplConnection.getTypeName reads it through a TypeDescriptor&lt;?&gt;).
 */
public interface TypeDescriptor<T extends ZephyrDataType> {
    T forCode(int sqlType);
}
