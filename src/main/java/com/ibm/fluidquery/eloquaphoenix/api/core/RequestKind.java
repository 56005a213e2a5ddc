package com.ibm.fluidquery.eloquaphoenix.api.core;

/**
 * What a REST request is for; the session treats logins and logouts apart.
 */
public enum RequestKind {
    LOGIN, GOODBYE, SELECT, INSERT, UPDATE, DELETE, API
}
