/*
 * Runs the JoltVersion and WebtSystem mains in this JVM and compares what they print. It also
 * loads a repository file from the test resources and checks the service definitions it yields.
 * out swaps System.out for an in-memory stream while a main runs and restores it in a finally
 * block.
 */
package tmax.bea.jolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/** The version printers and the repository loader, as their README commands run them. */
public class JoltProgramsTest {

  private static String out(Class main, String... args) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      // The cast to Object passes args as the single String[] parameter instead of spreading it
      // over varargs.
      main.getMethod("main", String[].class).invoke(null, (Object) args);
    } finally {
      System.setOut(old);
    }
    // Trimmed so the trailing line break of println does not take part in the comparison.
    return bytes.toString().trim();
  }

  @Test
  public void joltVersionPrintsBanner() throws Exception {
    assertEquals("WebT Tmax Jolt-1.0.0.00", out(JoltVersion.class));
    assertEquals("WebT Tmax Jolt-1.0.0.00 build 1", out(JoltVersion.class, "-v"));
    // Running JoltVersion's main also sets this system property, so it is checked after that main
    // has run.
    assertEquals("16777216", System.getProperty("webt.tmax.jolt.version"));
  }

  @Test
  public void webtSystemPrintsVersion() throws Exception {
    assertEquals("WebtUtil-1.0.0.0", out(WebtSystem.class));
  }

  @Test
  public void repositoryGivesBothDefinitions() throws Exception {
    // The resource URL is turned into a file path because loadRepository is given a path.
    String path = new File(getClass().getResource("/jolt-repository.txt").toURI()).getPath();
    JoltRepositoryLoader.loadRepository(path);

    JoltDefinition upper = JoltRepositoryLoader.getDefinition("TOUPPER");
    assertEquals("STRING", upper.getInType());
    assertEquals("string/inout", desc(upper.getParam("STRING")));

    JoltDefinition echo = JoltRepositoryLoader.getDefinition("ECHO");
    assertEquals("FIELD", echo.getOutType());
    assertEquals(2, echo.numParams());
    assertEquals("string/in", desc(echo.getParam("NAME")));
    assertEquals("integer/inout", desc(echo.getParam("COUNT")));
    // COUNT may occur up to three times, as the repository file declares.
    assertEquals(3, echo.getParam("COUNT").getMaxOccurrence());
    // A name the repository does not define gives null rather than an exception.
    assertNull(JoltRepositoryLoader.getDefinition("NOSUCH"));
  }

  private static String desc(JoltParam p) {
    return p.getTypeDesc() + "/" + p.getAccessDesc();
  }
}
