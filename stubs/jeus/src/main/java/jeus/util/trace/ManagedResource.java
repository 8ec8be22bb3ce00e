/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.util.trace;

/** A resource the host closes for the application when a request ends (see ResourceRegistry). */
public interface ManagedResource {
  Object getResource();
  void close() throws Exception;
}
