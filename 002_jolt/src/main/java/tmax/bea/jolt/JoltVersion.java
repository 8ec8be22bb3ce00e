/*
 * Holds the Jolt adapter version constants. main prints the version string and adds the build
 * number when given exactly one argument. Loading the class stores VERSION_NUMBER, in decimal, as
 * a system property.
 */
package tmax.bea.jolt;

public final class JoltVersion
{
	
	public static final int VERSION_NUMBER = 0x01000000;
	public static final String VERSION_STRING = "1.0.0.00";
	
	public static final int BUILD_VERSION = 1;
	public static final String BUILD_VERSION_STRING = "1";
	
	public static void main(String[] argv) {
		if (argv.length == 1) {
			System.out.println("WebT Tmax Jolt-" + VERSION_STRING + " build " + BUILD_VERSION);
		}
		else {
			System.out.println("WebT Tmax Jolt-" + VERSION_STRING);
		}
	}

	static {
		try {
			System.setProperty("webt.tmax.jolt.version", Integer.toString(VERSION_NUMBER));
		}
		catch(Throwable t) {
		}
	}
}
