package com.ibm.fluidquery.eloquaphoenix.api.type;

/**
 * The column types a driver produces, looked up by SQL type code.
 */
public interface TypeDescriptor<T> {
    T forCode(int sqlType);
}
