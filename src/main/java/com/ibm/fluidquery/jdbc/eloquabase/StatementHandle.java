package com.ibm.fluidquery.jdbc.eloquabase;

/** A statement of a DriverConnection, as BaseClassCreator makes it. */
public interface StatementHandle extends InnerStatement {
}
