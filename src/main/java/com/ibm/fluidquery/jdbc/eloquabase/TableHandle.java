package com.ibm.fluidquery.jdbc.eloquabase;

/** A table of a connection, as BaseClassCreator.createTableHandle makes it. */
public interface TableHandle {
}
