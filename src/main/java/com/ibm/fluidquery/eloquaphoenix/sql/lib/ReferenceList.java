package com.ibm.fluidquery.eloquaphoenix.sql.lib;

import java.util.ArrayList;

/** The objects an expression tree refers to, as collected by Expr.collectInto. */
public class ReferenceList extends ArrayList<Object> {
}
