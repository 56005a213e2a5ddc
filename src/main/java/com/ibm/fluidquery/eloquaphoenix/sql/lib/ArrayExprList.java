/*
 * An ArrayList of expressions that can be used as an ExprList.
 */
package com.ibm.fluidquery.eloquaphoenix.sql.lib;

import java.util.ArrayList;

import com.ibm.fluidquery.eloquaphoenix.sql.Expr;

public class ArrayExprList extends ArrayList<Expr> implements ExprList {
}
