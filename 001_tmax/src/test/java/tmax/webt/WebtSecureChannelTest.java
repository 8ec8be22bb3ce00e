package tmax.webt;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import tmax.server.TmaxServer;

/** Encrypted channel (DH + 3DES set up before the start) and compression above the announced threshold. */
public class WebtSecureChannelTest {
  static String big(char c) {
    char[] t = new char[3000];
    Arrays.fill(t, c);
    return new String(t);
  }

  @Test public void encryptedAndCompressedCallsRoundTrip() throws Exception {
    TmaxServer server = new TmaxServer(0).start();
    server.setCompressThreshold(512);
    WebtConnection enc = new WebtConnection("127.0.0.1", server.getPort(), false);
    WebtConnection zip = new WebtConnection("127.0.0.1", server.getPort());
    try {
      enc.getConnection().setSecurityInformation(true, "scott", "tiger", null, null);
      enc.connect();
      enc.setBlockTimeout(5);
      zip.setBlockTimeout(5);
      WebtBuffer s = WebtBuffer.createStringBuffer();
      s.setString("secret");
      assertEquals("SECRET", enc.tpcall(s, "TOUPPER", 0).getString());
      s.setString(big('z'));
      assertEquals(big('Z'), enc.tpcall(s, "TOUPPER", 0).getString());
      s.setString(big('a'));
      assertEquals(big('A'), zip.tpcall(s, "TOUPPER", 0).getString());
    } finally {
      enc.close();
      zip.close();
      server.stop();
    }
  }
}
