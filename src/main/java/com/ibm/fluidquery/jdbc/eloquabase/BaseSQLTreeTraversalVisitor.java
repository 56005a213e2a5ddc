package com.ibm.fluidquery.jdbc.eloquabase;

import java.sql.SQLException;

public interface BaseSQLTreeTraversalVisitor {

static String footprint = "$Revision: #1 $";

/**
 * Implemented by traversals over SqlTreeNode trees; visit may throw SQLException.
 */
public boolean visit(SqlTreeNode node, int depth) throws SQLException;

}
