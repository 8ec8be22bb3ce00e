/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.server;

import java.util.LinkedHashSet;
import java.util.Set;

import jeus.util.trace.ManagedResource;

/** Resources a request left open; the host closes them when the request ends (closeResources). */
public class ResourceRegistry {
  private static final ThreadLocal<Set<ManagedResource>> resources = new ThreadLocal<Set<ManagedResource>>() {
    protected Set<ManagedResource> initialValue() {
      return new LinkedHashSet<ManagedResource>();
    }
  };

  public static void addResource(ManagedResource resource) {
    resources.get().add(resource);
  }

  public static void removeResource(ManagedResource resource) {
    resources.get().remove(resource);
  }

  /** The end of a request on this thread: closes what is still registered; returns how many. */
  public static int closeResources() {
    Set<ManagedResource> set = resources.get();
    ManagedResource[] open = set.toArray(new ManagedResource[0]);
    set.clear();
    for (ManagedResource r : open) {
      try {
        r.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return open.length;
  }
}
