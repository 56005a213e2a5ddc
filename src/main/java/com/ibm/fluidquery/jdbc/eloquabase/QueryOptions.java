package com.ibm.fluidquery.jdbc.eloquabase;

import java.sql.ResultSet;

/** The options a statement runs its queries with, as its results report them. */
public class QueryOptions {

    /** The rows a result gives at most; 0 for no cap. */
    public long maxRows;
    public int fetchSize;
    public int type = ResultSet.TYPE_FORWARD_ONLY;
    public int concurrency = ResultSet.CONCUR_READ_ONLY;
    public int holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
}
