/*
 * Tests a typed RPC call made through TmaxRPCService. The anonymous stub always returns the
 * connection field inherited from StandInCase, reads the service name from a one-element array,
 * and records each connection handed back. One item of each type is put under a packed key, the
 * call is invoked on TOUPPER and every item is read back. A second service on an unknown name must
 * throw, keep the TP error as its int return value and still hand the connection back.
 */
package tmax.webt.rpc;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import tmax.webt.StandInCase;
import tmax.webt.WebtConnection;
import tmax.webt.WebtException;

/** An RPC request of typed items by field key through WebtService, called on TOUPPER, read back typed. */
public class TmaxRPCServiceTest extends StandInCase {
  /**
   * Packs the type above bit 26 and the item number below it, for example key(3, 2) = 201326592 |
   * 2 = 201326594.
   */
  static int key(int type, int no) { return (type << 26) | no; }

  /**
   * RESULT has type 3 like INT but item number 8, so its key differs from INT's.
   */
  static final int SHORT = key(2, 1), INT = key(3, 2), LONG = key(4, 3), FLOAT = key(5, 4), DOUBLE = key(6, 5),
      STRING = key(7, 6), CARRAY = key(8, 7), RESULT = key(3, 8);

  @Test public void typedItemsRoundTrip() throws Exception {
    List<WebtConnection> returned = new ArrayList<>();
    // The stub reads from this one-element array on every call, so changing svc[0] later redirects
    // the same stub without building a new one.
    String[] svc = {"TOUPPER"};
    TmaxRPCStub stub = new TmaxRPCStub() {
      public WebtConnection getConnection() { return con; }
      public String getServiceName() { return svc[0]; }
      public void putConnection(WebtConnection c) { returned.add(c); }
    };
    TmaxRPCService rpc = new TmaxRPCService(stub, 7, "sum", RESULT);
    rpc.putPrimitive(SHORT, (short) 3);
    rpc.putFixedArray1(INT, new int[] {40, 41});
    rpc.putPrimitive(LONG, -123456789L);
    rpc.putPrimitive(FLOAT, 1.5f);
    rpc.putPrimitive(DOUBLE, 2.25);
    rpc.putStringArray(STRING, new String[] {"abc", "de"});
    rpc.putFixedArray1(CARRAY, new byte[] {1, 2, 3});
    // The int return value travels as an ordinary item under RESULT, and intReturnValue reads it
    // back from the reply.
    rpc.putPrimitive(RESULT, 99);
    rpc.invoke();
    assertEquals(99, rpc.intReturnValue());
    // A successful invoke hands its connection back exactly once.
    assertEquals(1, returned.size());

    short[] s = new short[1];
    rpc.getPrimitive(SHORT, s);
    assertEquals(3, s[0]);
    int[] ints = new int[2];
    rpc.getFixedArray1(INT, ints);
    assertArrayEquals(new int[] {40, 41}, ints);
    long[] l = new long[1];
    rpc.getPrimitive(LONG, l);
    assertEquals(-123456789L, l[0]);
    float[] f = new float[1];
    rpc.getPrimitive(FLOAT, f);
    assertEquals(1.5f, f[0], 0);
    double[] d = new double[1];
    rpc.getPrimitive(DOUBLE, d);
    assertEquals(2.25, d[0], 0);
    Vector<Object> strings = new Vector<>();
    rpc.getStringArray(STRING, strings);
    assertEquals(2, strings.size());
    // Only the string items come back upper-cased; the numbers and the byte array are checked
    // unchanged.
    assertEquals("ABC", strings.get(0));
    assertEquals("DE", strings.get(1));
    byte[] b = new byte[3];
    rpc.getFixedArray1(CARRAY, b);
    assertArrayEquals(new byte[] {1, 2, 3}, b);

    svc[0] = "NOSUCH";   // a failed call hands the connection back and keeps the TP error as the value
    TmaxRPCService bad = new TmaxRPCService(stub, 8, "none", RESULT);
    try {
      bad.invoke();
      fail("no such service");
    } catch (WebtException e) {
      assertEquals(WebtException.TPENOENT, bad.intReturnValue());
      assertEquals(2, returned.size());
    }
  }
}
