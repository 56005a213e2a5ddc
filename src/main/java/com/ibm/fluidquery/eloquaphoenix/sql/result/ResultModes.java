package com.ibm.fluidquery.eloquaphoenix.sql.result;

/** The fetch modes of a result plan. */
public class ResultModes {

    /** Rows are handed out once and the navigator starts over when its result closes. */
    public static final int FORWARD = 0;
    /** The session keeps where the navigator stood when its result closes. */
    public static final int KEEP_POSITION = 1;

    public static boolean retainsPosition(int fetchMode) {
        return fetchMode == KEEP_POSITION;
    }
}
