/*
 * Tests MessageUtil's message texts and how WebtLogger's default factory routes log output.
 * setDefaultWriter swaps in a factory whose loggers are WebtJournals on a chosen PrintWriter, so a
 * test can capture the output in a StringWriter. Each test that changes the default factory puts
 * System.out back in a finally block. The text checks look up sample codes with the argument count
 * each one takes and require the WEBT prefix, every argument, no unresolved "{" placeholder and no
 * MSGTODO marker.
 */
package tmax.webt.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

import tmax.common.util.logging.Journal;
import tmax.common.util.logging.JournalFactory;
import tmax.webt.io.WebtLogger;

public class MessageUtilTest {

  /**
   * Only loggers created after this call get the new writer, because the factory is used when a
   * logger is created.
   */
  private static void setDefaultWriter(final PrintWriter out) {
    WebtLogger.setDefaultFactory(new JournalFactory() {
      public Journal createLogger(String name) { return new WebtJournal(name, out); }
    });
  }

  @Test
  public void mainPrintsCodes1000And1001() {
    StringWriter sw = new StringWriter();
    setDefaultWriter(new PrintWriter(sw, true));
    try {
      // main reports its codes through the default logger, so its lines land in sw rather than on
      // System.out.
      MessageUtil.main(new String[0]);
    } finally {
      // Put back even if main throws, so later tests do not keep writing into this StringWriter.
      setDefaultWriter(new PrintWriter(System.out, true));
    }
    String out = sw.toString();
    assertTrue(out, out.contains("[WEBT-1000] cannot connect to the server"));
    assertTrue(out, out.contains("[WEBT-1001] connection established"));
    assertFalse(out, out.contains("MSGTODO") || out.contains("{"));
  }

  @Test
  public void createLoggerSendsTheDefaultLoggerToItsWriterAtItsLevel() {
    StringWriter sw = new StringWriter();
    // Replaces the default logger at level 2, which the assertion below shows lets debug lines
    // through.
    WebtLogger.createLogger(2, new PrintWriter(sw, true));
    try {
      WebtLogger.getDefaultLogger().debug("debug line");
    } finally {
      setDefaultWriter(new PrintWriter(System.out, true));
    }
    assertTrue(sw.toString(), sw.toString().contains("debug line"));
  }

  @Test
  public void fewestArgumentsCallersPassLeaveNoPlaceholder() {
    // Each pair is a message code and the fewest arguments its callers pass.
    int[][] samples = {{1000, 0}, {1024, 0}, {1100, 0}, {1101, 1}, {1110, 0}, {1600, 1}, {4557, 2},
        {5007, 0}, {8003, 0}, {8103, 1}};
    for (int[] s : samples) {
      // The array holds nulls only; the text must still have every placeholder filled.
      String text = MessageUtil.getText("src", s[0], new Object[s[1]]);
      assertFalse(text, text.contains("{"));
    }
    // Code 4005 is also looked up with a null argument array, which must leave no placeholder
    // either.
    String text = MessageUtil.getText("src", 4005, null);
    assertFalse(text, text.contains("{"));
  }

  @Test
  public void codesAcrossAreasHaveTexts() {
    assertTrue(MessageUtil.getText("c1", 1101, "host:9999").endsWith("cannot connect to host:9999"));
    // one sample per area, with the argument count its pattern takes
    int[][] samples = {{1024, 0}, {1041, 4}, {1306, 1}, {2104, 2}, {3000, 1}, {4557, 2}, {5001, 3},
        {6111, 2}, {7011, 1}, {8010, 2}, {8303, 2}, {8604, 2}, {9000, 0}, {9999, 1}};
    for (int[] s : samples) {
      Object[] args = new Object[s[1]];
      for (int i = 0; i < args.length; i++) args[i] = "arg" + i;
      String text = MessageUtil.getText("src", s[0], args);
      // Every text starts with "[WEBT-" plus the code, then "]", then the source name and a space.
      assertTrue(text, text.startsWith("[WEBT-" + s[0] + "]src ") && !text.contains("MSGTODO"));
      for (int i = 0; i < args.length; i++) assertTrue(text, text.contains("arg" + i));
    }
  }
}
