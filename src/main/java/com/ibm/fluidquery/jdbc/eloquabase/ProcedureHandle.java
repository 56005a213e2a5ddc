package com.ibm.fluidquery.jdbc.eloquabase;

/** A call of a ProcedureInfo. */
public interface ProcedureHandle {
}
