package tmax.bea.jolt.pool.servlet;

import tmax.bea.jolt.pool.Result;

/**
 * The Result that SessionPool builds from a field reply.
 */
public class ServletResult extends Result {
}
