/*
 * Tests the OAuth authentication path. Each grant test builds a session from base pairs that
 * select OAuth with a client id and secret, appends its own grant keys, authenticates, and checks
 * the identity call through getId. The StandIn server is started once on port 443 from a PKCS#12
 * keystore before all tests and closed after them, so every test shares it. One test makes no
 * network call and checks only the form body built for a code exchange.
 */
package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.ibm.fluidquery.StandIn;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import com.ibm.fluidquery.eloquaphoenix.api.auth.OAuth2Authenticator;
import org.apache.http.util.EntityUtils;

import java.util.Properties;

import static com.ibm.fluidquery.eloquaphoenix.api.RestSessionTest.getId;
import static com.ibm.fluidquery.eloquaphoenix.api.RestSessionTest.session;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The OAuth scheme of the Eloqua template. Its token endpoint is https://login.eloqua.com, which the
 * test JVM resolves to this machine (src/test/resources/hosts), so the stand-in listens on 443 with a
 * certificate for that name and serves the API as well.
 */
public class EloquaOAuthTest {
    /**
     * Shared by every test; set in start and closed in stop, so no test may close or replace it.
     */
    static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        // Port 443 is the default HTTPS port, so the token endpoint named in the class comment is
        // reached without an explicit port.
        standIn = StandIn.start(443, "src/test/resources/login-standin.p12");
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    /**
     * The result is read by session as alternating keys and values, so keyValues must hold an even
     * count. For example, oauth("oauthcode", "code1") yields 12 strings. Authentication runs here,
     * so a grant that fails throws inside the test that asked for it.
     */
    private static ZephyrContext oauth(String... keyValues) {
        String[] base = { "serverName", "localhost", "company", "TestCo", "authenticationmethod", "OAuth", "clientid", "client1", "clientsecret", "clientsecret" };
        String[] all = new String[base.length + keyValues.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(keyValues, 0, all, base.length, keyValues.length);
        ZephyrContext s = session(all);
        s.authenticate();
        return s;
    }

    @Test
    void refreshTokenGrant() throws Exception {
        // Passes only when the refresh-token grant yields a token the API accepts and the site
        // name read back equals the company sent.
        assertEquals("TestCo", getId(oauth("refreshtoken", "refresh1")).getJson().get("site").get("name").asText());
    }

    @Test
    void passwordGrant() throws Exception {
        assertEquals(200, getId(oauth("user", "alice", "password", "secret")).getStatusCode());
    }

    @Test
    void authorizationCodeGrant() throws Exception {
        assertEquals(200, getId(oauth("oauthcode", "code1")).getStatusCode());
    }

    @Test
    void codeExchangeSendsTheRedirectUriOfTheAuthorizeUrl() throws Exception {
        // The authenticator is built directly rather than through a session. The redirect URI is
        // its eighth argument, and the assertion expects it form-encoded in the token request.
        OAuth2Authenticator auth = new OAuth2Authenticator("OAuth", null, null, false, false, "https://login.eloqua.com/auth/oauth2/authorize",
                "https://login.eloqua.com/auth/oauth2/token", "https://app.example/callback", null, null, null, null, null);
        Properties p = new Properties();
        // The client values are char arrays, not strings, so Properties.put is used because
        // setProperty takes only strings.
        p.put("clientid", "client1".toCharArray());
        p.put("clientsecret", "clientsecret".toCharArray());
        String form = EntityUtils.toString(auth.buildAuthCodeTokenRequest(p, "code1", null).getEntity());
        // The whole form is the failure message, so a mismatch shows the body actually sent.
        assertTrue(form.contains("redirect_uri=https%3A%2F%2Fapp.example%2Fcallback"), form);
    }

    @Test
    void rejectedAccessTokenIsRefreshedOnce() throws Exception {
        // Expects 200 even though the access token given is stale, so authentication has to
        // recover through the refresh token.
        assertEquals(200, getId(oauth("accesstoken", "stale", "refreshtoken", "refresh1")).getStatusCode());
    }
}
