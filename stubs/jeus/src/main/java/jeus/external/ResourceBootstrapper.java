/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.external;

import java.util.Map;

import javax.naming.Context;

/** An external resource the host boots from its settings: properties first, then init/bind. */
public interface ResourceBootstrapper {
  void setProperties(Map propertyMap) throws InvalidPropertyException;
  void modifyProperties(Map propertyMap) throws InvalidPropertyException;
  ResourcePropertyInfo[] getPropertyInfo();
  void initResources(Context context);
  void bindResources(Context context);
  void reconfigResources(Context context);
  void destroyResources(Context context);
}
