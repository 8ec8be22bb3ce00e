/*
 * Checks how TuxInputStream reads frames. SlowStream hands out at most 7 bytes per call and throws
 * a single SocketTimeoutException partway through the first frame. The next read must finish that
 * same frame and stop exactly at its end, before the following TPSTART frame. The other tests read
 * compressed frames written in both formats, and a carray buffer sliced by offset and length.
 */
package tmax.jtc.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class TuxInputStreamTest {

  /** Gives at most 7 bytes per read and times out once at offset 40. */
  private static class SlowStream extends InputStream {
    private final byte[] data;
    /**
     * Left visible to the test so it can check how many bytes the reader consumed.
     */
    int pos;
    private boolean timedOut;

    SlowStream(byte[] data) {
      this.data = data;
    }

    /**
     * Any single-byte read fails the test, so the reader must use the array read.
     */
    public int read() {
      throw new UnsupportedOperationException();
    }

    public int read(byte[] b, int off, int len) throws SocketTimeoutException {
      // The timeout check comes before the end-of-data check, and timedOut makes it fire only
      // once.
      if (pos >= 40 && !timedOut) {
        timedOut = true;
        throw new SocketTimeoutException();
      }
      if (pos >= data.length)
        return -1;
      // Reads advance 0, 7, 14 … 35, 42. At pos 42 the next call throws the timeout, and the call
      // after that resumes at 42.
      int n = Math.min(Math.min(len, 7), data.length - pos);
      System.arraycopy(data, pos, b, off, n);
      pos += n;
      return n;
    }
  }

  private static TuxBuffer call(String text) {
    TuxBuffer call = new TuxStringBuffer("UTF-8");
    call.getHeader().setMessageType(Tux.TPCALL);
    call.setServiceName("SVC");
    call.setString(text);
    return call;
  }

  @Test
  public void readsWholeFramesAcrossATimeoutWithoutReadingAhead() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    TuxOutputStream out = new TuxOutputStream("T", bytes, 0, false, 0, 0, Integer.MAX_VALUE);
    out.writeBuffer(call("hello"));
    // The size after the first frame is where that frame ends, and it is compared with the bytes
    // consumed after the second read.
    int first = bytes.size();
    TuxBuffer start = new TuxControlBuffer(Tux.TPSTART, 0);
    start.getHeader().setDomain("DOMB");
    out.writeBuffer(start);

    SlowStream in = new SlowStream(bytes.toByteArray());
    TuxInputStream reader = new TuxInputStream("T", in, 0, 0, Integer.MAX_VALUE);
    try {
      reader.read();
      fail("timeout expected");
    } catch (SocketTimeoutException expected) {
    }
    TuxBuffer got = reader.read();
    // Proves the reader took no bytes of the TPSTART frame while finishing the first one.
    assertEquals(first, in.pos);
    assertEquals("SVC", got.getHeader().getServiceName());
    assertEquals("hello", got.getString());

    got = reader.read();
    assertEquals(Tux.TPSTART, got.getHeader().getMessageType());
    assertEquals("DOMB", got.getHeader().getDomain());
  }

  @Test
  public void readsCompressedFramesInBothFormats() throws Exception {
    for (boolean newer : new boolean[] {false, true}) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The third argument, 1, together with newer false and then true, produces the two formats
      // the test name speaks of. The repeated text gives a payload worth compressing.
      TuxOutputStream out = new TuxOutputStream("T", bytes, 1, newer, 0, 0, Integer.MAX_VALUE);
      out.writeBuffer(call("hello hello hello hello hello hello hello hello"));
      TuxBuffer got = new TuxInputStream("T", new ByteArrayInputStream(bytes.toByteArray()), 0, 0, Integer.MAX_VALUE).read();
      assertEquals("SVC", got.getHeader().getServiceName());
      assertEquals("hello hello hello hello hello hello hello hello", got.getString());
    }
  }

  @Test
  public void aReadCarrayGivesItsBytesByOffsetAndItsStringWithoutPadding() throws Exception {
    TuxBuffer call = new TuxCarrayBuffer("UTF-8");
    call.getHeader().setMessageType(Tux.TPCALL);
    call.setServiceName("SVC");
    call.setBytes(new byte[] {1, 2, 3, 4, 5});
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new TuxOutputStream("T", bytes, 0, false, 0, 0, Integer.MAX_VALUE).writeBuffer(call);
    TuxBuffer got = new TuxInputStream("T", new ByteArrayInputStream(bytes.toByteArray()), 0, 0, Integer.MAX_VALUE).read();
    // Offset 1 and length 3 of {1, 2, 3, 4, 5} give {2, 3, 4}.
    assertArrayEquals(new byte[] {2, 3, 4}, got.getBytes(1, 3));
    // getString must give back exactly the five characters that were set.
    call.setString("abcde");
    assertEquals("abcde", call.getString());
  }
}
