package tmax.jtc.external;

import tmax.webt.util.WebtProperties;

public class TuxBootstrapper {
	/**
	 * Starts a gateway on its own: boots from the settings file in args[0]; the listener thread
	 * (tux.local.listen.port) keeps the JVM running.
	 */
	public static void main(String[] args) {
		new TuxBootstrapper().init(args[0]);
	}

	public void init(String configfileName) {
		// Set before internalInit runs. The property stays set for the rest of the JVM.
		System.setProperty("webt.properties", configfileName);
		init();
	}

	public void init() {
		System.out.println("[jtc] called TuxBootstrapper init!!");
		WebtProperties.internalInit();
	}
}
