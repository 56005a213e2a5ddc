/*
 * Checks MD4 digests of fixed ASCII inputs against known hex values, both in one call and fed in
 * pieces, and that reset lets one instance be reused.
 */
package com.ibm.fluidquery.eloquautil.encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class MD4Test {

  private static String oneShot(String s) {
    return HexFormat.of().formatHex(MD4.getInstance().digest(s.getBytes(StandardCharsets.US_ASCII)));
  }

  @Test
  void publishedDigestsOneShotAndIncremental() {
    assertEquals("31d6cfe0d16ae931b73c59d7e0c089c0", oneShot(""));
    assertEquals("a448017aaf21d8525fc10ae87aa6729d", oneShot("abc"));
    String longer = "12345678901234567890123456789012345678901234567890123456789012345678901234567890";
    assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536", oneShot(longer));

    // The same 80 bytes fed in pieces that straddle the block boundary, then reset and reused.
    MD4 md = MD4.getInstance();
    byte[] b = longer.getBytes(StandardCharsets.US_ASCII);
    // Pieces of 7, 60 and 13 bytes make 80; the second covers bytes 7 to 66 and so crosses the
    // 64-byte block end.
    md.update(b, 0, 7);
    md.update(b, 7, 60);
    md.update(b, 67, 13);
    assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536", HexFormat.of().formatHex(md.finish()));
    // After reset, update with ab and digest with c hash abc as one message.
    md.reset();
    md.update("ab".getBytes(StandardCharsets.US_ASCII));
    assertEquals("a448017aaf21d8525fc10ae87aa6729d",
        HexFormat.of().formatHex(md.digest("c".getBytes(StandardCharsets.US_ASCII))));
  }
}
