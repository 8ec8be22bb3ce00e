/*
 * Process-wide registry that maps each bound context name to its services object. JTmaxResource
 * fills it while binding, and the single instance is created lazily on first use.
 */
package tmax.jtmax.external;

import java.util.Hashtable;

import tmax.jtmax.engine.JeusServices;
import tmax.jtmax.engine.JtmaxAccessServiceInfo;

public class JTmaxEnv {

	private static JTmaxEnv env = null;
	private Hashtable serviceList;

	private JTmaxEnv() {
		serviceList = new Hashtable();
	}

	/**
	 * Synchronized so that two first callers cannot each create a separate instance.
	 */
	public synchronized static JTmaxEnv getInstance() {

		if (env == null) {
			env = new JTmaxEnv();
		}
		return env;
	}

	public JtmaxAccessServiceInfo getExternalService(String jtmaxName) {
		return (JtmaxAccessServiceInfo) serviceList.get(jtmaxName);
	}

	public JtmaxAccessServiceInfo[] getExternalService() {
		return (JtmaxAccessServiceInfo[]) serviceList.values().toArray(new JtmaxAccessServiceInfo[0]);
	}

	public void putExternalService(String jtmaxName, JeusServices service) {
		 serviceList.put(jtmaxName, service);
	}
}
