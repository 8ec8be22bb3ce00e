package tmax.webt.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main in its own JVM with the test classpath: WebtProperties boots once per JVM, from the
 * webt.properties named by -Dwebt.properties, so each settings file gets a fresh JVM.
 */
public class ChildJvm {
  /** Writes the settings file into dir and returns its path. */
  public static String settings(File dir, String text) throws IOException {
    File file = new File(dir, "webt.properties");
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(text.getBytes("ISO-8859-1"));
    }
    return file.getPath();
  }

  /** Starts main in dir, its output going to out; arguments starting with -D go to the JVM. */
  public static Process start(File dir, File out, Class<?> main, String... args) throws IOException {
    List<String> cmd = new ArrayList<String>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    for (String a : args) if (a.startsWith("-D")) cmd.add(a);
    cmd.add(main.getName());
    for (String a : args) if (!a.startsWith("-D")) cmd.add(a);
    return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
  }

  /** Runs main to its end (at most 60 s) with the given standard input; returns what it printed. */
  public static String run(File dir, String stdin, Class<?> main, String... args) throws Exception {
    File out = File.createTempFile("child", ".out", dir);
    Process p = start(dir, out, main, args);
    try (OutputStream in = p.getOutputStream()) {
      in.write(stdin.getBytes("ISO-8859-1"));
    }
    if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
    return text(out);
  }

  /** Runs main in this JVM and returns what it printed. */
  public static String out(Class<?> main, String... args) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      main.getMethod("main", String[].class).invoke(null, (Object) args);
    } finally {
      System.setOut(old);
    }
    return bytes.toString();
  }

  public static String text(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
  }
}
