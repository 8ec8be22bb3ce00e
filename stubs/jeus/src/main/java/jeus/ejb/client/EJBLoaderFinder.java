/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.ejb.client;

public class EJBLoaderFinder {
  /** The stand-in has no per-module class loaders: EJB classes come from the context loader. */
  public static ClassLoader getLoader(String exportName) {
    return Thread.currentThread().getContextClassLoader();
  }
}
