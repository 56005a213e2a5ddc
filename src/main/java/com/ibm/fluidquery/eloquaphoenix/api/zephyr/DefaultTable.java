package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.TableCollection;
import com.ibm.fluidquery.eloquaphoenix.api.core.ParameterMap;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A REST table: its paths, bulk resource, attributes and columns. A standard table reads its
 * definition from the driver's parameters &lt;Name&gt;*&lt;setting&gt;: pathN (the paths in order, the
 * first with {id} reading, updating and deleting one row, the last listing the rows), insert
 * (the path rows are posted to), bulk (the bulk resource) and col.&lt;COLUMN&gt; (a column, in the
 * attribute string language of EloquaField). Other settings (order, activity) are read by the
 * readers from the parameters themselves.
 */
public class DefaultTable implements TableMetadata, ZephyrTable {
    private String name;
    private ApiEndpoint[] paths = new ApiEndpoint[0];
    private final HashMap<String, String> attributes = new HashMap<>();
    private String itemPath;
    private String collectionPath;
    private String itemPathTemplate;
    private String resource;
    private final ArrayList<ColumnMetadata> columns = new ArrayList<>();

    public DefaultTable(TableCollection collection) {
    }

    public DefaultTable(TableCollection collection, String name, ApiEndpoint[] paths) {
        this.name = name;
        this.paths = paths;
    }

    public DefaultTable(TableCollection collection, ParameterMap parameters, String name) {
        this.name = name;
        ArrayList<ApiEndpoint> list = new ArrayList<>();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            if (!e.getKey().startsWith(name + "*"))
                continue;
            String setting = e.getKey().substring(name.length() + 1);
            if (setting.startsWith("path"))
                list.add(new ApiEndpoint(null, e.getValue(), false));
            else if (setting.equals("insert"))
                collectionPath = e.getValue();
            else if (setting.equals("bulk"))
                resource = e.getValue();
            else if (setting.startsWith("col."))
                columns.add(new EloquaField(this, setting.substring(4), e.getValue()));
        }
        paths = list.toArray(new ApiEndpoint[0]);
        if (paths.length > 0 && paths[0].getPath().contains("{id}"))
            itemPath = paths[0].getPath();
    }

    public void addProperty(String key, String value) {
        attributes.put(key, value);
    }

    @Override
    public String getAttribute(String key) {
        return attributes.get(key);
    }

    /** The path of one row, with {id}: rows are updated and deleted there. */
    public void setItemPath(String itemPath) {
        this.itemPath = itemPath;
    }

    /** The path rows are inserted at. */
    public void setCollectionPath(String collectionPath) {
        this.collectionPath = collectionPath;
    }

    /** The path one row is read from. */
    public void setItemPathTemplate(String itemPathTemplate) {
        this.itemPathTemplate = itemPathTemplate;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    @Override
    public String getResourcePath() {
        return resource;
    }

    /** Adds the given columns after those the table has. */
    public void addColumns(ArrayList<ColumnMetadata> added) {
        columns.addAll(added);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getEntity() {
        return this;
    }

    @Override
    public ColumnMetadata findColumn(String columnName) {
        for (ColumnMetadata c : columns)
            if (((ZephyrField) c.getField()).getName().equalsIgnoreCase(columnName))
                return c;
        return null;
    }

    @Override
    public ColumnMetadata[] getColumns() {
        return columns.toArray(new ColumnMetadata[0]);
    }

    @Override
    public ColumnMetadata getColumn(int index) {
        return columns.get(index);
    }

    @Override
    public RowSpec getRowSpec() {
        return null;
    }

    @Override
    public ApiEndpoint[] getPaths() {
        return paths;
    }

    @Override
    public String getSelectPath() {
        return itemPathTemplate;
    }

    @Override
    public String getInsertPath() {
        return collectionPath;
    }

    @Override
    public String getUpdatePath() {
        return itemPath;
    }

    @Override
    public String getDeletePath() {
        return itemPath;
    }

    @Override
    public int getMaxRows() {
        return 0;
    }

    @Override
    public boolean isInsertable() {
        return collectionPath != null;
    }

    @Override
    public boolean isUpdatable() {
        return itemPath != null;
    }

    @Override
    public boolean isDeletable() {
        return itemPath != null;
    }
}
