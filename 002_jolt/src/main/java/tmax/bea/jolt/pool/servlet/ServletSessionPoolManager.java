package tmax.bea.jolt.pool.servlet;

import tmax.bea.jolt.pool.SessionPoolManager;

/**
 * The SessionPoolManager that SessionPoolManager.poolmgr holds.
 */
public class ServletSessionPoolManager extends SessionPoolManager {
}
