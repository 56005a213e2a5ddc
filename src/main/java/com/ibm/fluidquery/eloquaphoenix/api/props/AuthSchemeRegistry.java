package com.ibm.fluidquery.eloquaphoenix.api.props;

import com.ibm.fluidquery.eloquaphoenix.api.auth.AuthScheme;
import com.ibm.fluidquery.eloquaphoenix.api.auth.NoAuthScheme;

/**
 * The authentication schemes of one session, looked up by name.
 */
public class AuthSchemeRegistry {
    private final AuthScheme[] schemes;

    public AuthSchemeRegistry(AuthScheme[] schemes) {
        this.schemes = schemes;
    }

    /**
     * The scheme of the given name (without regard to case); a null name gives the first scheme,
     * and a driver with no schemes gets the null scheme.
     */
    public AuthScheme getScheme(String name) {
        if (schemes == null || schemes.length == 0)
            return new NoAuthScheme();
        if (name == null)
            return schemes[0];
        for (AuthScheme scheme : schemes)
            if (scheme.getName().equalsIgnoreCase(name))
                return scheme;
        throw new IllegalArgumentException(name);
    }
}
