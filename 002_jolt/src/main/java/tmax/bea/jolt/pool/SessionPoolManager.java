/*
 * Manager registry: a static instance made at class load, and getSessionPool builds a new
 * ServletSessionPool for the name on each call without storing it.
 */
package tmax.bea.jolt.pool;

import java.util.Hashtable;

import tmax.bea.jolt.pool.servlet.ServletSessionPool;
import tmax.bea.jolt.pool.servlet.ServletSessionPoolManager;

/**
 * ConnectionPoolManager
 */

public class SessionPoolManager
    extends Hashtable
{
    public static SessionPoolManager poolmgr = new ServletSessionPoolManager();
    public String      poolName;

    public static String VERSION;
    public SessionPoolManager()
    {
    }
    
    public SessionPool getSessionPool(String poolName){
    	ServletSessionPool result = new ServletSessionPool(poolName);
    	return result;
    }
}
