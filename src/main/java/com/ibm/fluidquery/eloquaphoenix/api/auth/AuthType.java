package com.ibm.fluidquery.eloquaphoenix.api.auth;

/**
 * The kinds of authentication scheme.
 */
public enum AuthType {
    None, Basic, OAuth20
}
