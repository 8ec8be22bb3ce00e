/*
 * Runs the client's command-line mains in separate JVMs through ChildJvm and checks what they
 * print or write. Version text and property names are read from standard output. The revision
 * maker and the package replacer run in a temporary directory, because they work on relative
 * paths, and the files they write are read back.
 */
package tmax.webt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tmax.webt.resource.WebtPropertyNameForJeus;
import tmax.webt.util.ChildJvm;
import tmax.webt.util.PackageReplacer;

/** The command-line programs of the client core, run as their README commands run them. */
public class WebtProgramsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs a main in its own JVM in dir (the programs use relative paths). */
  private static void run(File dir, Class<?> main, String... args) throws Exception {
    // The program must exit with code 0. Its output goes to a file named "out" inside dir.
    assertEquals(0, ChildJvm.start(dir, new File(dir, "out"), main, args).waitFor());
  }

  @Test
  public void webtSystemPrintsVersion() throws Exception {
    assertEquals("WebT-" + WebtSystem.VERSION_STRING, ChildJvm.out(WebtSystem.class).trim());
    String detail = ChildJvm.out(WebtSystem.class, "-v");
    // The -v form must start with the version and the revision, and must name the supported Tmax
    // and Jeus ranges.
    assertTrue(detail, detail.startsWith("WebT-7.0.1.1 r" + WebtRevision.revision));
    assertTrue(detail, detail.contains(" for Tmax ~ 5.0.3.0") && detail.contains(" for Jeus 7.0 ~"));
  }

  @Test
  public void propertyNamesListed() throws Exception {
    String text = ChildJvm.out(WebtPropertyNameForJeus.class);
    assertTrue(text, text.contains("start >> tmax , clustered"));
    assertTrue(text, text.contains("domain-name"));
  }

  @Test
  public void revisionMakerWritesRevisionSource() throws Exception {
    File dir = tmp.getRoot();
    File target = new File(dir, "001_tmax/src/main/java/tmax/webt/WebtRevision.java");
    // The parent directories are created first because the maker writes to this relative path
    // under dir.
    target.getParentFile().mkdirs();
    // Given "1200:1250M", the written source is expected to hold revision = "1250".
    run(dir, WebtRevisionMaker.class, "1200:1250M");
    assertTrue(new String(Files.readAllBytes(target.toPath())).contains("revision = \"1250\";"));
  }

  @Test
  public void packageReplacerRenamesPackages() throws Exception {
    File dir = tmp.getRoot();
    File src = new File(dir, "src_chg/tmax/webt");
    src.mkdirs();
    Files.write(new File(src, "TmaxThing.java").toPath(),
        "package tmax.webt; // a jeus note\nclass TmaxThing { String s = \"JTC\"; }\n".getBytes());
    // As the assertions expect, the package tmax becomes abc, TmaxThing becomes AbcThing in both
    // file name and class, the jeus note is dropped, and "JTC" becomes "GW". The result is read
    // back as MS949.
    run(dir, PackageReplacer.class, "abc", "host", "gw");
    File moved = new File(dir, "src_chg/abc/webt/AbcThing.java");
    assertTrue(moved.exists());
    assertEquals("package abc.webt; \nclass AbcThing { String s = \"GW\"; }\n",
        new String(Files.readAllBytes(moved.toPath()), "MS949"));
  }
}
