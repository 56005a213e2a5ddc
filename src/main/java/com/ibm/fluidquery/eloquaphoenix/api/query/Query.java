package com.ibm.fluidquery.eloquaphoenix.api.query;

import com.ibm.fluidquery.eloquaphoenix.api.PageWindow;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;

import java.util.ArrayList;

/**
 * The query of one statement on one table, as the engine builds it: the columns read, the
 * condition the source is asked to apply, the rows wanted, and for COUNT(*) the aggregate.
 */
public class Query {
    private final TableMetadata table;
    private final ArrayList<ColumnMetadata> columns = new ArrayList<>();
    private QueryNode condition;
    private PageWindow paging;
    /** Non-null (the aggregate's text, e.g. "COUNT(*)") when the query only counts rows. */
    public String projection;

    public Query(TableMetadata table) {
        this.table = table;
    }

    public TableMetadata getTable() {
        return table;
    }

    public void addColumn(ColumnMetadata column) {
        columns.add(column);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public ColumnMetadata getColumn(int index) {
        return columns.get(index);
    }

    public QueryNode getCondition() {
        return condition;
    }

    public void setCondition(QueryNode condition) {
        this.condition = condition;
    }

    /** The rows to read; null reads them all. */
    public PageWindow getPaging() {
        return paging;
    }

    public void setWindow(PageWindow window) {
        this.paging = window;
    }
}
