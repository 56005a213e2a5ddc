package com.ibm.fluidquery.eloquaphoenix.api.data;

/** A value of a row as the source delivers it, before a ValueConverter turns it into a Java object. */
public interface DataValue {
}
