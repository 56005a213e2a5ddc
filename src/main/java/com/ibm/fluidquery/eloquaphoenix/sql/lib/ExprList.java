package com.ibm.fluidquery.eloquaphoenix.sql.lib;

import com.ibm.fluidquery.eloquaphoenix.sql.Expr;

/** A list of expressions collected while a tree is evaluated. */
public interface ExprList {

    boolean add(Expr expr);

    void clear();
}
