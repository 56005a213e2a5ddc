package com.ibm.fluidquery.jdbc.eloquabase;

/** A query whose SQL text the dialect may rewrite. */
public interface SelectQuery {
    String getSql();
}
