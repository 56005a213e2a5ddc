/*
 * Holds one catalog name and its list of tables. findTable walks the list in order and returns the
 * first table whose name matches ignoring case, so with duplicate names the earlier one wins. Both
 * factory methods return a new DefaultTable bound to this collection, whatever arguments they get.
 */
package com.ibm.fluidquery.eloquaphoenix.api;

import com.ibm.fluidquery.eloquaphoenix.api.metadata.MetadataFactory;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.DefaultTable;

import java.util.ArrayList;

/**
 * The tables of one catalog of a metadata provider, found by name without regard to case.
 */
public class TableCollection implements MetadataFactory {
    private String catalog;
    /**
     * Starts as an empty list, so findTable on a fresh collection returns null instead of
     * throwing. setTables stores the given list itself, without a copy.
     */
    private ArrayList<? extends TableMetadata> tables = new ArrayList<>();

    public TableCollection(MetadataProviderBase provider) {
    }

    @Override
    public TableMetadata newQuery() {
        return new DefaultTable(this);
    }

    @Override
    public TableMetadata createTable(TableMetadata spec, TableMetadata ref) {
        return new DefaultTable(this);
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public ArrayList<? extends TableMetadata> getTables() {
        return tables;
    }

    public void setTables(ArrayList<? extends TableMetadata> tables) {
        this.tables = tables;
    }

    /** The table of that name, or null. */
    public TableMetadata findTable(String name) {
        for (TableMetadata t : tables)
            if (t.getName().equalsIgnoreCase(name))
                return t;
        return null;
    }
}
