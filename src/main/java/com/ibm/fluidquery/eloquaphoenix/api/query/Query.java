package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.PageWindow;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableName;

/**
 * The query of one statement on one table.
 */
public interface Query {
    TableName getTable();

    Object getOptions();

    void setWindow(PageWindow window);
}
