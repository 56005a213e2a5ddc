package com.ibm.fluidquery.eloquaphoenix.sql;

import com.ibm.fluidquery.eloquaphoenix.sql.lib.ExprList;

public class ListPool {

    /** Gives back a list that is no longer used; it is emptied. */
    public static void recycle(ExprList list) {
        list.clear();
    }
}
