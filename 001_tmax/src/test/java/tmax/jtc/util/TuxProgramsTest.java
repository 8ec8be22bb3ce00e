/*
 * Runs the field-table and bean generators in child JVMs through ChildJvm.out and checks what they
 * write. TuxFieldGen writes GenFieldTable.java into the working directory. The test moves that
 * file into a gen package directory, compiles it with the system compiler and loads it. It then
 * asks the loaded table for ids, names and its version. TuxFMLBeanGen writes request and reply
 * bean sources, and bad or missing arguments make either tool print its usage or a fail line.
 */
package tmax.jtc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

import tmax.webt.util.ChildJvm;

public class TuxProgramsTest {

  private static String resource(String name) throws Exception {
    return new File(TuxProgramsTest.class.getResource(name).toURI()).getPath();
  }

  @Test
  public void fieldGenWritesATableClassThatCompilesAndAnswers() throws Exception {
    String fml = resource("sample.fml");
    // The generated source lands in the working directory; the finally block deletes it there if
    // it was not moved.
    File source = new File("GenFieldTable.java");
    File dir = Files.createTempDirectory("fieldgen").toFile();
    try {
      ChildJvm.out(TuxFieldGen.class, "-32", "gen", "GenFieldTable", fml);
      File moved = new File(dir, "gen/GenFieldTable.java");
      moved.getParentFile().mkdirs();
      assertTrue(source.renameTo(moved));
      // The compile class path is the code source root of TuxFieldTable, which the generated class
      // needs.
      String cp = new File(TuxFieldTable.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      // Compiler errors go to err, and that text becomes the assertion message when rc is not 0.
      int rc = ToolProvider.getSystemJavaCompiler().run(null, null, err, "-nowarn", "-cp", cp, "-d", dir.getPath(), moved.getPath());
      assertEquals(err.toString(), 0, rc);
      // The test's own loader is the parent, so the loaded class casts to the same TuxFieldTable
      // the test uses.
      try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, getClass().getClassLoader())) {
        TuxFieldTable table = (TuxFieldTable) loader.loadClass("gen.GenFieldTable").getDeclaredConstructor().newInstance();
        assertEquals(0xa000000 + 101, table.getFieldId("NAME"));
        assertEquals(0x2000000 + 102, table.getFieldId("AGE"));
        assertEquals("PHOTO", table.getFieldName(0xc000000 + 103));
        // An unknown name gives -1 and an unknown id gives null.
        assertEquals(-1, table.getFieldId("NONE"));
        assertNull(table.getFieldName(1));
        assertEquals(6, table.getVersion());
      }
    } finally {
      source.delete();
    }
  }

  @Test
  public void fieldGenWithABadArgumentCountPrintsTheUsage() throws Exception {
    // Two arguments after the size flag are too few, so only the usage line is printed.
    String out = ChildJvm.out(TuxFieldGen.class, "-16", "gen");
    assertTrue(out, out.startsWith("[Usage] TuxFieldGen {-16|-32}"));
  }

  @Test
  public void beanGenWritesRequestAndReplyBeans() throws Exception {
    String svc = resource("sample.svc");
    String fml = resource("sample.fml");
    File dir = Files.createTempDirectory("beangen").toFile();
    String out = ChildJvm.out(TuxFMLBeanGen.class, "-f", svc, "-m", fml, "-o", dir.getPath(), "-p", "gen");
    assertTrue(out, out.trim().endsWith("success"));
    String request = new String(Files.readAllBytes(new File(dir, "PERSONRequestBean.java").toPath()));
    String reply = new String(Files.readAllBytes(new File(dir, "PERSONReplyBean.java").toPath()));
    assertTrue(request, request.contains("public String NAME;") && request.contains("public long AGE;"));
    assertTrue(reply, reply.contains("public byte[] PHOTO;") && reply.contains("public void setNAME(String NAME)"));
  }

  @Test
  public void beanGenWithoutSvcFilePrintsFail() throws Exception {
    String fml = resource("sample.fml");
    // Giving only -m, with no -f, leads to the fail line for the missing svc files.
    String out = ChildJvm.out(TuxFMLBeanGen.class, "-m", fml);
    assertTrue(out, out.startsWith("fail - invalid argument : input svc define files (-f)"));
  }
}
