package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

/**
 * What a generic REST source tells of itself.
 */
public interface ZephyrInfo {
    String getVersionText();
}
