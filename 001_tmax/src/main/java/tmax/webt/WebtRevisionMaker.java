/*
 * Takes a revision string from the first argument and keeps its second colon-separated part when
 * there is one. It cuts that part at its first non-digit, prints it, and writes it into a
 * generated WebtRevision source file.
 */
package tmax.webt;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class WebtRevisionMaker {

  public static final String JEUS_VERSION = "7.0 ~";

  public static void main(String[] args) {
    try {
      // With no argument this throws ArrayIndexOutOfBoundsException, which the catch below does
      // not handle.
      String org_revision = args[0];
      String revisions[] = org_revision.split(":");

      if(revisions.length > 1)
        org_revision = revisions[1];

      // Each non-digit cuts the string at its position, so "12a3" ends as "12".
      for(int i=org_revision.length()-1; i>=0; i--) {
        if(org_revision.charAt(i) < '0' || org_revision.charAt(i) > '9')
          org_revision = org_revision.substring(0, i);
      }

      System.out.println(org_revision);

      // The path is relative, so this must run from the repository root. The false flag
      // overwrites the existing file.
      BufferedWriter out = new BufferedWriter(new FileWriter("001_tmax/src/main/java/tmax/webt/WebtRevision.java", false));
      out.write("package tmax.webt;");
      out.newLine();
      out.write("public class WebtRevision {");
      out.newLine();
      out.write("\tpublic static String revision = \"" + org_revision + "\";");
      out.newLine();
      out.write("}");
      out.newLine();
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
