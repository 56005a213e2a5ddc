package com.ibm.fluidquery.jdbc.eloquabase;

/** A stored procedure of a connection. */
public interface ProcedureInfo {
}
