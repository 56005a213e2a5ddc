/*
 * Tests how EloquaSessionTemplate.INSTANCE.resolve turns connection properties into typed
 * ConnectionOptions, fills defaults, and refuses bad values with AuthException error codes. The
 * helper always sets company first, so a test fails only for the key it sets.
 */
package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

public class EloquaSessionTemplateTest {

    /**
     * keyValues are read in pairs of key then value, so they must hold an even count of strings.
     */
    private static ConnectionOptions resolve(String... keyValues) {
        Properties p = new Properties();
        p.setProperty("company", "TestCo");
        for (int i = 0; i < keyValues.length; i += 2)
            p.setProperty(keyValues[i], keyValues[i + 1]);
        return EloquaSessionTemplate.INSTANCE.resolve(null, p);
    }

    @Test
    void valuesAreReadBackTypedWithDefaults() {
        // Keys are given in mixed case and read in lower case, and "noencryption" reads back as
        // "noEncryption", so both key and choice matching ignore case.
        ConnectionOptions o = resolve("WSFETCHSIZE", "250", "encryptionMethod", "noencryption");
        assertEquals(250, o.getInteger("wsfetchsize"));
        assertEquals("noEncryption", o.getString("encryptionmethod"));
        // Neither wstimeout nor authenticationmethod was set, so these values are the template's
        // defaults.
        assertEquals(120, o.getInteger("wstimeout"));
        assertEquals("UserIDPassword", o.getString("authenticationmethod"));
    }

    @Test
    void refusedValues() {
        Properties noCompany = new Properties();
        // Code 9950 covers a missing company and one holding only a space. Code 9952 covers a
        // fetch size out of range, and 9953 a value outside a choice list, whose message lists the
        // allowed choices.
        assertEquals(9950, assertThrows(AuthException.class, () -> EloquaSessionTemplate.INSTANCE.resolve(null, noCompany)).getErrorCode());
        assertEquals(9950, assertThrows(AuthException.class, () -> resolve("company", " ")).getErrorCode());
        assertEquals(9952, assertThrows(AuthException.class, () -> resolve("wsfetchsize", "5000")).getErrorCode());
        AuthException choice = assertThrows(AuthException.class, () -> resolve("encryptionmethod", "TLS"));
        assertEquals(9953, choice.getErrorCode());
        assertTrue(choice.getMessage().contains("SSL, noEncryption"), choice.getMessage());
    }
}
