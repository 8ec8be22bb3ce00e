/*
 * Keeps one shared table of XidMapper instances keyed by group name, so every caller naming the
 * same group shares one mapper and its storage. init must run before createMapper, because
 * createMapper reads the table that init builds along with a default mapper made from system
 * properties.
 */
package tmax.webt.jeus;

import java.util.Hashtable;

import tmax.common.util.logging.Journal;

public class XidMapperManager {
	
	// Here saved XID Mapper.
	private static Hashtable list = null;
	private static String DEFAULT_XID_MAPPER = "$TMAX_XID_MAPPER";
	private static String path = System.getProperty("tmax.webt.mapper.dir");
	private static String file = System.getProperty("tmax.webt.mapper.file");
	
	
	public static synchronized void init(Journal logger) {
		if (list == null) {
			list = new Hashtable();
	        // create default xid mapper
	        XidMapper xidMapper = new XidMapper(path, file, logger);
	        list.put(DEFAULT_XID_MAPPER, xidMapper);
		}
	}
	
	public static synchronized XidMapper createMapper(String groupName, String path, String file, Journal logger) {
		XidMapper result = null;
		if (groupName == null) {
	        // A null group gets the default mapper from init, and the path and file arguments are
	        // ignored.
	        result = (XidMapper) list.get(DEFAULT_XID_MAPPER);
			return result;
		}
		result = (XidMapper)list.get(groupName);
		// The first request for a group creates its mapper; later calls with that name return the
		// same instance even if their path or file differ.
		if (result==null) {
			result = new XidMapper(path, file, logger);
			list.put(groupName, result);	
		}
		return result;
	}
}
