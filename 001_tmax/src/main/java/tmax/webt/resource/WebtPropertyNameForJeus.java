/*
 * Holds the configuration key names for a Web T resource, plus a table that tags each key with the
 * levels it applies to. getNames walks propertyList in order and picks keys by one of the three
 * WebtProperty flags. Which flag it uses depends on whether a resource name and a group type are
 * given. main prints the four kinds of answer. propertyList is a public static array, so any
 * change to it or to an entry's flags changes every later result of getNames.
 */
package tmax.webt.resource;

import java.util.Vector;

/**
 * This class manages a list of the Web T resource property names.
 */
public class WebtPropertyNameForJeus
{
	/**
	 * EXPORT_NAME has no entry in propertyList, so getNames never returns it; the same holds for
	 * SINGLE_THREAD, HMS_NAME, HMS_TYPE and MBEAN.
	 */
	public static final String EXPORT_NAME = "export-name";

	/*-----------------
	 * For Global Log
	 *-----------------*/
	public static final String LOG_FILE_NAME = "log-file-name";

	public static final String LOG_LEVEL = "log-level";

	public static final String LOG_FILE_FORMAT = "log-file-format";

	public static final String LOG_BUFFER_SIZE = "log-buffer-size";

	public static final String LOG_VALID_DAY = "log-valid-day";

	/*-----------------
	 * For group
	 *-----------------*/
	public static final String GROUP_TYPE = "type";

	/*-----------------
	 * Tmax delegation
	 *-----------------*/
	public static final String TMAX_DELEGATION_SOURCE = "tmax-delegation-source";

	/*-----------------
	 * For Transport
	 *-----------------*/
	public static final String HOST_NAME = "host-name";

	public static final String HOST_PORT = "host-port";

	public static final String BACKUP_HOST_NAME = "backup-host-name";

	public static final String BACKUP_PORT = "backup-port";

	public static final String DEFAULT_CHARSET = "default-charset";

	/**
	 * Its table entry is group-level only (isSharedGroup is false), so it is listed when the
	 * resource name is null but not for a shared group.
	 */
	public static final String FDL_PATH = "fdl-file";

	public static final String ENCRYPTION = "encryption";

	/*-----------------
	 * Authentication
	 *-----------------*/
	public static final String USER_NAME = "user-name";

	public static final String USER_PASSWORD = "user-password";

	public static final String DOMAIN_NAME = "domain-name";

	public static final String DOMAIN_PASSWORD = "domain-password";

	/*-----------------
	 * For ConnectionPool
	 *-----------------*/
	public static final String POOL_MIN = "min";

	public static final String POOL_MAX = "max";

	public static final String POOL_STEP = "step";

	public static final String POOL_PERIOD = "period";

	public static final String FAIR_PROVISION = "fair-provision";

	public static final String CHECK_ACQUIRED = "check-acquired";

	public static final String ENABLE_AUTOCLOSE = "enable-autoclose";

	public static final String CONNECT_TIMEOUT = "connect-timeout";

	public static final String CHECK_ALIVE_TIMEOUT = "check-alive-timeout";

	/*-----------------
	 * ConnectionPool for XA
	 *-----------------*/
	public static final String SUPPORT_XA = "support-xa";

	public static final String SERVICE_TIMEOUT = "service-timeout";

	public static final String TRANSACTION_TIMEOUT = "transaction-timeout";

	public static final String TRANSACTION_BLOCK_TIMEOUT = "transaction-block-timeout";

	/*-----------------
	 * For Event
	 *-----------------*/
	public static final String ENABLE_EVENT = "enable-event";

	/**
	 * Not in propertyList, so no getNames call includes it.
	 */
	public static final String SINGLE_THREAD = "single-thread";

	public static final String EVENT_FLAG = "event-flag";

	public static final String EVENT_HANDLER = "event-handler";

	public static final String HEADER_TYPE = "header-type";

	/*-----------------
	 * For ServerList
	 *-----------------*/
	public static final String MONITOR_INTERVAL = "monitor-interval";

	/**
	 * Like the other server-list keys, its entry has isGroup true and the other two flags false,
	 * so it is listed only for a null resource name.
	 */
	public static final String CHECK_ALIVE = "check-alive";

	public static final String ENABLE_FAILBACK = "enable-failback";

	public static final String CHECK_FIRST_CONNECTION = "check-first-connection";

	public static final String CHECK_FIRST_CONNECTION_COUNT = "check-first-connection-count";

	/*-----------------
	 * For HMS
	 *-----------------*/
	public static final String HMS_NAME = "jms-name";

	public static final String HMS_TYPE = "jms-type";

	/**
	 * Not in propertyList, so no getNames call includes it.
	 */
	public static final String MBEAN = "mbean";

	/**
	 * property list of the Web T resource
	 */
	public static WebtProperty[] propertyList = {
		new WebtProperty(DEFAULT_CHARSET, true, true, false),// 0
		new WebtProperty(FDL_PATH, true, false, false),//1

		/** global log */
		new WebtProperty(LOG_FILE_NAME, true, true, false),// 2
		new WebtProperty(LOG_LEVEL, true, true, false),// 3
		new WebtProperty(LOG_FILE_FORMAT, true, true, false),// 4
		new WebtProperty(LOG_BUFFER_SIZE, true, true, false),// 5
		new WebtProperty(LOG_VALID_DAY, true, true, false),// 6

		/** group */
		new WebtProperty(GROUP_TYPE, false, true, true),// 7

		/** tmax delegation */
		new WebtProperty(TMAX_DELEGATION_SOURCE, false, false, true),// 8

		/** transport */
		new WebtProperty(HOST_NAME, true, true, false),// 9
		new WebtProperty(HOST_PORT, true, true, false),// 10
		new WebtProperty(BACKUP_HOST_NAME, true, true, false),// 11
		new WebtProperty(BACKUP_PORT, true, true, false),// 12
		new WebtProperty(ENCRYPTION, true, true, false),// 13

		/** authentication */
		new WebtProperty(USER_NAME, true, true, false),// 14
		new WebtProperty(USER_PASSWORD, true, true, false),// 15
		new WebtProperty(DOMAIN_NAME, true, true, false),// 16
		new WebtProperty(DOMAIN_PASSWORD, true, true, false),// 17

		/** connection pool */
		new WebtProperty(POOL_MIN, true, true, false),// 18
		new WebtProperty(POOL_MAX, true, true, false),// 19
		new WebtProperty(POOL_STEP, true, true, false),// 20
		new WebtProperty(POOL_PERIOD, true, true, false),// 21
		new WebtProperty(FAIR_PROVISION, true, true, false),// 22
		new WebtProperty(CHECK_ACQUIRED, true, true, false),// 23
		new WebtProperty(ENABLE_AUTOCLOSE, true, true, false),// 24
		new WebtProperty(CONNECT_TIMEOUT, true, true, false),// 25
		new WebtProperty(CHECK_ALIVE_TIMEOUT, true, true, false),// 26

		/** connection pool for XA */
		new WebtProperty(SUPPORT_XA, true, true, false),// 27
		new WebtProperty(SERVICE_TIMEOUT, true, true, false),// 28
		new WebtProperty(TRANSACTION_TIMEOUT, true, true, false),// 29
		new WebtProperty(TRANSACTION_BLOCK_TIMEOUT, true, true, false),// 30

		/** event */
		new WebtProperty(ENABLE_EVENT, true, true, false),// 31
		new WebtProperty(EVENT_FLAG, true, true, false),// 32
		new WebtProperty(EVENT_HANDLER, true, true, false),// 33

		/** header type */
		new WebtProperty(HEADER_TYPE, true, true, false),// 34

		/** server list */
		new WebtProperty(MONITOR_INTERVAL, true, false, false),// 35
		new WebtProperty(CHECK_ALIVE, true, false, false),// 36
		new WebtProperty(ENABLE_FAILBACK, true, false, false),// 37
		new WebtProperty(CHECK_FIRST_CONNECTION, true, false, false),// 38
		new WebtProperty(CHECK_FIRST_CONNECTION_COUNT, true, false, false)// 39
		};

	/**
	 * Returns the properties names for the Web T resource type.
	 * @param resourceName String
	 * @param type String
	 * @return Vector
	 */
	public static Vector getNames(String resourceName, String type)
	{
		// Names are appended in propertyList order, so callers receive them in table order.
		Vector list = new Vector();

		// A null resourceName selects every entry with isGroup true and ignores type. That is all
		// 40 entries except type and tmax-delegation-source, giving 38 names.
		if (resourceName == null) // return group property list
		{
			for (int i = 0; i < propertyList.length; i++)
			{
				if (propertyList[i].isGroup()) list.add(propertyList[i].getName());
			}
		}
		else
		{
			// With a resource name but no type, the result is the single name "type".
			if (type == null) list.add(GROUP_TYPE);
			else
			{
				// The match ignores case, so "Clustered" also takes this branch, which yields just
				// type and tmax-delegation-source. Any other type, including "shared" or an
				// unknown word, falls to the shared branch below.
				if (type.equalsIgnoreCase("clustered"))
				{
					for (int i = 0; i < propertyList.length; i++)
					{
						if (propertyList[i].isClusteredGroup())
						{
							list.add(propertyList[i].getName());
						}
					}
				}
				else
				{
					// Shared resources get the 33 entries with isSharedGroup true:
					// default-charset, type, header-type and the log, transport, authentication,
					// pool, XA and event keys. fdl-file, tmax-delegation-source and the
					// server-list keys are left out.
					for (int i = 0; i < propertyList.length; i++)
					{
						if (propertyList[i].isSharedGroup())
						{
							list.add(propertyList[i].getName());
						}
					}
				}
			}
		}

		return list;
	}

	/**
	 * Prints each of the four getNames cases between start and end markers: group level, resource
	 * without type, clustered, and shared.
	 */
	public static void main(String[] args)
	{
		Vector list;

		System.out.println("start >> null , null");
		list = getNames(null, null);
		for (int i = 0; i < list.size(); i++)
		{
			System.out.println((String) list.get(i));
		}
		System.out.println("end >> null , null");
		list.clear();

		System.out.println();
		System.out.println();

		System.out.println("start >> tmax , null");
		// A non-null resource name with a null type prints only the type key.
		list = getNames("tmax", null);
		for (int i = 0; i < list.size(); i++)
		{
			System.out.println((String) list.get(i));
		}
		System.out.println("end >> tmax , null");
		list.clear();

		System.out.println();
		System.out.println();

		System.out.println("start >> tmax , clustered");
		list = getNames("tmax", "clustered");
		for (int i = 0; i < list.size(); i++)
		{
			System.out.println((String) list.get(i));
		}
		System.out.println("end >> tmax , clustered");
		list.clear();

		System.out.println();
		System.out.println();

		System.out.println("start >> tmax , shared");
		// "shared" is not matched by name; it reaches the shared list only because it is not
		// "clustered".
		list = getNames("tmax", "shared");
		for (int i = 0; i < list.size(); i++)
		{
			System.out.println((String) list.get(i));
		}
		System.out.println("end >> tmax , shared");
		list.clear();
	}
}
