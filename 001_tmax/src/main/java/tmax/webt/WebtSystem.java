/*
 * Holds the library's version constants and process-wide defaults, a charset and one shared FDL
 * field key table, all read and written through static methods; loading the class also publishes
 * the version number as a system property.
 */
package tmax.webt;

import java.io.IOException;

/**
 * Version information and global defaults of the WebT client library.
 */

public final class WebtSystem {

	public static final String TMAX_VERSION = "~ 5.0.3.0";
	public static final int VERSION_NUMBER = (7 << 24) | (0 << 16) | (1 << 8) | 1;
	public static final String VERSION_STRING = "7.0.1.1";
	public static final String REVISION_STRING = tmax.webt.WebtRevision.revision;
	
	private static final String JEUS_VERSION = "7.0 ~";


	static {
		try {
			// Failure is swallowed so that loading the class still succeeds where properties
			// cannot be set.
			System.setProperty("webt.version", Integer.toString(VERSION_NUMBER));
		} catch (Throwable t) {
			// not allowed (e.g. by a security manager)
		}
	}

	private static String webtDefaultCharset = null;
	private static WebtFDLKeyTable defaultFieldKeyTable = new WebtFDLKeyTable();

	public static void createDefaultFieldKeyTable(String fdlfile) throws IOException {
		// Loads keys into the single table that getDefaultFieldKeyTable returns.
		defaultFieldKeyTable.loadFDLKeys(fdlfile);
	}

	public static void setDefaultCharset(String charset) {
		webtDefaultCharset = charset;
	}

	public static String getDefaultCharset() {
		return webtDefaultCharset;
	}

	public static WebtFDLKeyTable getDefaultFieldKeyTable() {
		return defaultFieldKeyTable;
	}

	/**
	 * Returns the version of this WebT java client library.
	 */
	public static String version() {
		return VERSION_STRING + " r" + REVISION_STRING;
	}

	public static void main(String argv[]) {

		// Exactly one argument, whatever its value, prints the full version details.
		if (argv.length == 1) {
			System.out.println("WebT-" + VERSION_STRING + " r" + REVISION_STRING);
			System.out.println(" for Tmax " + TMAX_VERSION);
			System.out.println(" for Jeus " + JEUS_VERSION);			
		} else {
			System.out.println("WebT-" + VERSION_STRING);
		}
	}
}
