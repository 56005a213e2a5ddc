package com.ibm.fluidquery.jdbc.eloquabase;

/** A DDL statement passed to the service as written. */
public interface NativeDdl {
    String getSql();
}
