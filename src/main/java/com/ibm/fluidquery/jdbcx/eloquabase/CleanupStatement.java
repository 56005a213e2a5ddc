/*
 * Statement wrapper whose finalizer calls releaseResources, so a statement collected without close
 * is reported to its connection as leaked.
 */
package com.ibm.fluidquery.jdbcx.eloquabase;

import java.sql.Statement;

public class CleanupStatement extends WrappedStatement {
    private static String footprint = "$Revision: #1 $";

    public CleanupStatement(WrappedConnection conn, Statement inner) {
        attach(conn, inner);
    }

    @Override
    protected void finalize() throws Throwable {
        super.releaseResources();
    }
}
