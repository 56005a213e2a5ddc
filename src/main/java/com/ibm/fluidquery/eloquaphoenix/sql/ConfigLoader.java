package com.ibm.fluidquery.eloquaphoenix.sql;

/**
 * The statement being run, as the REST layer sees it: its SQL text.
 */
public abstract class ConfigLoader {
    public abstract String getSqlText();
}
