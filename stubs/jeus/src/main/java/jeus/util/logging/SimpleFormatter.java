/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.util.logging;

/** Looked up by name by GID, which hands it the per-thread trace id holder. */
public class SimpleFormatter {
  public static ThreadLocal GID;
}
