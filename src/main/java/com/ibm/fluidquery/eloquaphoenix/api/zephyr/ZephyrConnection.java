package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.TableQuery;
import com.ibm.fluidquery.eloquaphoenix.api.core.TraceLogger;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.DriverRegistry;

import java.util.Map;

/**
 * A generic REST source: where it lives, which engine serves it and how it is written to. No such
 * source is part of this program; a concrete one supplies these answers.
 */
public abstract class ZephyrConnection extends DriverBase {

    public ZephyrConnection(String driverName) {
        super(driverName);
    }

    /** The registered source of that name. */
    public static ZephyrConnection forName(String driverName) {
        return (ZephyrConnection) DriverRegistry.findDriver(driverName);
    }

    /** The texts of the source's error codes. */
    public abstract Map<Integer, ZephyrMessage> getMessages();

    /** The base URL of the service; its host takes priority over the serverName option. */
    @Override
    public abstract String getBaseUrl();

    public abstract String getEngineClassName();

    public abstract ZephyrInfo getInfo();

    public abstract String getVersionText();

    public abstract String getSource();

    public abstract Map<String, String> getDefaultOptions();

    public abstract int getMaxFetchSize();

    /** Comma-separated names of the source's internal tables, or null. */
    public abstract String getInternalTables();

    public abstract void applyQuery(ZephyrEngine engine, TableQuery tables, TraceLogger logger);

    public abstract boolean usePatchForUpdate();

    public abstract boolean usePutForInsert();
}
