package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquaphoenix.api.parser.ParseNode;

import java.sql.SQLException;

public interface BaseSQLTreeTraversalVisitor {

static String footprint = "$Revision: #1 $";

/**
 * Implemented by traversals over parse trees (ParseNode); visit may throw SQLException.
 */
public boolean visit(ParseNode node, int depth) throws SQLException;

}
