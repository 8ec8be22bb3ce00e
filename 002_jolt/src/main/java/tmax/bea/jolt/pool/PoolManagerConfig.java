/*
 * Static slots for pool settings: name, address and failover lists, passwords, user name and role,
 * and minimum and maximum pool size; load and shutdown each return null.
 */
package tmax.bea.jolt.pool;

import java.util.Properties;

public class PoolManagerConfig {
	public  static String POOLNAME;
	public  static String APPADDRLIST;
	public  static String FAILOVERLIST;
	public  static String APPASSWORD;
	public  static String USERNAME;
	public  static String USERPASSWORD;
	public  static String USERROLE;
	public  static String MINPOOLSIZE;
	public  static String MAXPOOLSIZE;
	
	public static Properties load(String confPath){
		return null;
	}
	
	public static String shutdown(String poolName){
		return null;
	}
}
