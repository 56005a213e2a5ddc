package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

/**
 * A table of a REST source: its name, the paths it is read and written through, and what it
 * allows.
 */
public interface ZephyrTable {
    String getName();

    /** The table attribute of that key, or null. */
    String getAttribute(String key);

    /** The bulk API resource the table is exported from. */
    String getResourcePath();

    RowSpec getRowSpec();

    ApiEndpoint[] getPaths();

    String getSelectPath();

    String getInsertPath();

    String getUpdatePath();

    String getDeletePath();

    int getMaxRows();

    boolean isInsertable();

    boolean isUpdatable();

    boolean isDeletable();
}
