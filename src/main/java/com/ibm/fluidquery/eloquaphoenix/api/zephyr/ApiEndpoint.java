package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

/**
 * One path of a table, relative to the service's base URL (which it is given with); the last
 * path of a table lists its rows, and a path with {id} reads one row.
 */
public class ApiEndpoint {
    private final String baseUrl;
    private final String path;
    private final boolean absolute;

    public ApiEndpoint(String baseUrl, String path, boolean absolute) {
        this.baseUrl = baseUrl;
        this.path = path;
        this.absolute = absolute;
    }

    public String getPath() {
        return path;
    }
}
