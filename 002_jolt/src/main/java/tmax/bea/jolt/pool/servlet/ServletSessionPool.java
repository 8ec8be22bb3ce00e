package tmax.bea.jolt.pool.servlet;

import tmax.bea.jolt.pool.SessionPool;

/**
 * The SessionPool that SessionPoolManager.getSessionPool hands out.
 */
public class ServletSessionPool extends SessionPool {
    public ServletSessionPool(String poolName) {
        super(poolName);
    }
}
