package com.ibm.fluidquery.jdbc.eloqua;

import com.ibm.fluidquery.StandIn;
import com.ibm.fluidquery.eloquaphoenix.api.auth.OAuth2Authenticator;
import com.ibm.fluidquery.jdbc.eloquabase.DriverConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Connecting with authenticationmethod=OAuth. The token endpoint login.eloqua.com resolves to this
 * machine in tests (src/test/resources/hosts), so the stand-in listens on 443.
 */
public class EloquaDriverOAuthTest {
    static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = StandIn.start(443, "src/test/resources/login-standin.p12");
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    static Connection connect(String... keyValues) throws SQLException {
        Properties p = new Properties();
        p.setProperty("company", "TestCo");
        // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2)
            p.setProperty(keyValues[i], keyValues[i + 1]);
        return DriverManager.getConnection("jdbc:fluidquery:eloqua://localhost;authenticationmethod=OAuth", p);
    }

    @Test
    void refreshTokenThenTheAccessTokenItGave() throws SQLException {
        String token;
        try (Connection c = connect("refreshtoken", "refresh1", "clientid", "client1", "clientsecret", "clientsecret")) {
            assertNotNull(c.getMetaData().getTables(null, null, "CONTACT", null).next() ? "CONTACT" : null);
            // The token is reached by unwrapping to DriverConnection and walking engine, session
            // and authenticator; the cast holds only while OAuth mode installs an
            // OAuth2Authenticator.
            OAuth2Authenticator auth = (OAuth2Authenticator) c.unwrap(DriverConnection.class).getEngine().getSession().getAuthenticator();
            token = auth.getLastResponse().get("access_token").asText();
        }
        try (Connection c = connect("accesstoken", token)) {
            assertTrue(c.getMetaData().getTables(null, null, "CONTACT", null).next());
        }
        assertThrows(SQLException.class, () -> connect("accesstoken", "not-issued"));
    }
}
