/*
 * Reads typed settings from a property map. A value stored under "exportName.key" wins over one
 * under the plain "key", which in turn wins over the caller's default. The integer, long and
 * boolean getters all fetch text through getStringValue and then parse it. The class also gathers
 * the distinct name segments that follow a prefix in the map's keys, and splits a path into its
 * parent directory and file name.
 */
package tmax.webt.util;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class MapPropertyTool {
	/**
	 * Only keys that begin with conStr count, since indexOf must be 0. The segment runs from the
	 * end of conStr to the next dot. For example, conStr "a." and key "a.res1.port" give "res1".
	 * The Hashtable drops duplicates, and the order of the result is not defined.
	 */
	public static String[] getResourceName( Map property, String conStr ) {
		Hashtable<String, String> s = new Hashtable<String, String>();
		Iterator<String> e = property.keySet().iterator();
		while( e.hasNext() ) {
			int index = 0;
			String oneLine = e.next(); //jtmax.resource.JeusResource.sample.~~
			
			if( conStr != null )  {
				index = oneLine.indexOf(conStr);
				if( index != 0 ) continue;
				else index = conStr.length();
			}
			
			int end = oneLine.indexOf(".", index);
			// Keys with no dot after the prefix are skipped. When conStr is null, a key that
			// starts with a dot is skipped too.
			if( end <= 0 ) continue;

			String resource = oneLine.substring(index, end);

			s.put(resource, resource);
		}

		return (String[])s.keySet().toArray( new String[0] );
	}

	public static String get(Map jtmaxProperty, String prefix, String target) {
		return (String)jtmaxProperty.get(prefix + "." + target);
	}

	/**
	 * For example, with the map {"timeout":"5", "srv1.timeout":"9"}, exportName "srv1" gives "9"
	 * and "srv2" gives "5". If neither key is present, the default is returned.
	 */
	public static String getStringValue(Map map, String exportName, String key, String defaultValue) {
		String gValue = (String)map.get(key);
		if (gValue == null) gValue = defaultValue;
		if (exportName == null) return gValue;
		String value = getStringValueUsingExportName(map, exportName, key);
		if (value == null) value = gValue;
		return value;
	}

	public static String getStringValueUsingExportName(Map map, String exportName, String key) {
		String value = (String)map.get(exportName + "." + key);
		return value;
	}

	public static String getDir(String logFile) {
		if (logFile == null) return null;
		File file = new File(logFile);
		return file.getParent();
	}

	public static String getFileName(String logFile) {
		if (logFile == null) return null;
		File file = new File(logFile);
		return file.getName();
	}

	public static int getPositiveIntegerValue(Map map, String exportName, String key, int defaultValue) {
		String value = getStringValue(map, exportName, key, Integer.toString(defaultValue));
		// Text that is not a number throws NumberFormatException. Negative values are clamped, so
		// "-3" becomes 0.
		int result = Integer.parseInt(value);
		if (result < 0) result = 0;
		return result;
	}
	
	public static long getPositiveLongValue(Map map, String exportName, String key, long defaultValue) {
		String value = getStringValue(map, exportName, key, Long.toString(defaultValue));
		long result = Long.parseLong(value);
		if (result < 0) result = 0;
		return result;
	}
	
	public static boolean getBooleanValue(Map map, String exportName, String key, boolean defaultValue) {
		String value = getStringValue(map, exportName, key, Boolean.toString(defaultValue));
		// Only "true" in any letter case gives true. Any other text, such as "yes", gives false.
		return Boolean.valueOf(value).booleanValue();  // do not return null; 
	}

	public static int getIntegerValue(Map map, String exportName, String key, int defaultValue) {
		String value = getStringValue(map, exportName, key, Integer.toString(defaultValue));
		int result = Integer.parseInt(value);
		return result;
	}

}
