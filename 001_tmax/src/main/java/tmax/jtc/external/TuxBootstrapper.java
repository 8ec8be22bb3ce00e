package tmax.jtc.external;

import tmax.webt.util.WebtProperties;

public class TuxBootstrapper {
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
