/*
 * Checks the BaseMessages prefixes: the version banner with its argument filled in, a
 * driver-bundle message tagged with the driver name, and the fallback text for an id with no
 * message.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BaseMessagesTest {

  @Test
  void versionBannerAndFallbacks() throws Exception {
    BaseMessages m = new BaseMessages("Eloqua");
    assertEquals("[Example company][Eloqua JDBC Driver]Driver version: 1.2.3",
        m.getMessage(6016, new String[] {"1.2.3"}, false));
    // A driver-bundle id, with the driver name added.
    assertTrue(m.getMessage(10104, null, true)
        .startsWith("[Example company][Eloqua JDBC Driver][Eloqua]The bulk export"));
    // Message 99 has no text, so the fallback names the id and the argument "x" does not appear.
    assertEquals("[Example company][Eloqua JDBC Driver](Internal Error) Message 99 not found.",
        m.getMessage(99, new String[] {"x"}, false));
  }
}
