/*
 * Bootstraps Webt pools as naming resources from one mutable property table. Each bind pass takes
 * the resource names from that table, builds a WebtPoolReference for each name and binds its
 * Reference into the given context. Initial binding and reconfiguration both run the same loop,
 * and destroyResources shuts down the global connection pool.
 */
package tmax.webt.external;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;

import jeus.external.InvalidPropertyException;
import jeus.external.ResourceBootstrapper;
import jeus.external.ResourcePropertyInfo;

import tmax.webt.WebtConnectionPool;
import tmax.webt.resource.WebtPropertyNameForJeus;
import tmax.webt.util.MapPropertyTool;
import tmax.webt.util.MessageUtil;

public class WebtResource implements ResourceBootstrapper{
	/**
	 * A Hashtable, so a null key or value passed to modifyProperties throws NullPointerException.
	 */
	private Map webtProperty = new Hashtable();
	
	public void bindResources(Context context) {
		bindResources(context, false);
	}
	
	private String[] getResourceNames() {
	  return MapPropertyTool.getResourceName(webtProperty, null);
	}
	
	/**
	 * Property names depend on the resource's type entry, looked up under "<resourceName>.type"; a
	 * null name passes a null type.
	 */
	public String[] getProperties(String resourceName) {
    String type = null;
    if (resourceName != null) {
      type = (String)webtProperty.get(resourceName+ "." + "type");
    }
    Vector list = WebtPropertyNameForJeus.getNames(resourceName, type);
		return (String[])list.toArray(new String[0]);
	}
	
	/**
	 * Merges entries into the table and overwrites existing keys; setProperties clears the table
	 * first.
	 */
	public void modifyProperties(Map propertyMap) throws InvalidPropertyException {
	  Iterator it = propertyMap.keySet().iterator();
	  while(it.hasNext()) {
	    Object key = it.next();
	    Object value = propertyMap.get(key);
	    webtProperty.put(key, value);
	  }
	}

	public void rebindResources(Context context) {
		bindResources(context, true);
	}
	
	private void bindResources(Context context, boolean rebind) {
		String[] resourceNames = getResourceNames();
		
  	System.out.println("[webt]bind resource start");
  	
  	for(int i=0;i<resourceNames.length; i++) {
  	  // export-name is written into the shared table itself because WebtPoolReference reads the
  	  // current pool name from that key; each iteration overwrites it.
  	  webtProperty.put("export-name", resourceNames[i]);
  		WebtPoolReference ref = new WebtPoolReference(webtProperty);
  		  		
  		try {
  		  System.out.println("[webt]bind resource["+resourceNames[i]+"]");
  			// Always rebinds, so an existing binding with the same name is replaced; a
  			// NamingException ends the loop and leaves later resources unbound.
  			context.rebind(resourceNames[i], ref.getReference());
  			WebtConnectionPool.addGroupList2(resourceNames[i]);
  		} catch (NamingException e) {
  			throw new WebtExternalResourceException(MessageUtil.getText(
            resourceNames[i], 8200), e);
  		}
  	}
	}

	public void setProperties(Map propertyMap) throws InvalidPropertyException {
	   webtProperty.clear();
	   modifyProperties(propertyMap); 
	}

	public void destroyResources(Context context) {
		// Destroys the process-wide pool state, independent of the given context.
		WebtConnectionPool.destroy();
	}

	public ResourcePropertyInfo[] getPropertyInfo() {
		return null;
	}

	public void initResources(Context context) {
		bindResources(context);
	}

	public void reconfigResources(Context context) {
		rebindResources(context);
	}
}
