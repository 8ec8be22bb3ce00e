/*
 * Hands out XA connections built on connections taken from a Webt connection pool group, and
 * forwards every pool-management call to that group. The group is looked up by name again on each
 * call, so no group reference is held between calls.
 */
package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;

import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtConnectionPool;
import tmax.webt.WebtException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.io.AbstractWebtConnectionGroup;
import tmax.webt.io.WebtConnectionPoolInfo;

/**
 * Pooled connection group that wraps each pooled connection in an XA connection carrying this
 * factory's HMS name. As in WebtConnectionFactory, the first argument is the HMS server name and
 * the pool methods go to the WebtConnectionPool group named by the second.
 */
public class WebtXAConnectionFactory
	extends AbstractWebtConnectionGroup
	implements XAConnectionFactory
{
	/**
	 * Copied from the constructor's first argument and passed to each WebtXAConnection created
	 * here.
	 */
	String hms; /* HMS 이름 */

	public WebtXAConnectionFactory(String type, String groupname) {
		super(type, groupname);
		hms = type;
	}

	WebtConnectionGroup group() {
		return WebtConnectionPool.getGroup(groupName);
	}

	/**
	 * The pooled connection from getConnection() becomes the conn of the new WebtXAConnection, so
	 * the result is a type 3 connection that carries hms.
	 */
	public XAConnection createXAConnection() throws JMSException {
		return(XAConnection) new WebtXAConnection(getConnection(), hms);
	}

	public XAConnection createXAConnection(String userName, String password) throws JMSException {
		return (XAConnection) new WebtXAConnection(getConnection(), hms);
	}

	@Override
	public int available() {
		return group().available();
	}

	@Override
	public void checkConnections(boolean checkAlive, boolean failback) {
		group().checkConnections(checkAlive, failback);
	}

	@Override
	public void checkConnections(boolean failback) {
		group().checkConnections(failback);
	}

	@Override
	public void destroy() {
		group().destroy();
	}

	@Override
	public tmax.webt.WebtConnection getConnection(long timeout) throws WebtException {
		return group().getConnection(timeout);
	}

	@Override
	public WebtConnectionPoolInfo getConnectionPoolInfo() {
		return group().getConnectionPoolInfo();
	}

	@Override
	public tmax.webt.WebtConnection peekConnection(long timeout) throws WebtException {
		return group().peekConnection(timeout);
	}

	@Override
	public tmax.webt.WebtConnection peekConnection() throws WebtException {
		return group().peekConnection();
	}

	/**
	 * putConnection, removeConnection and unregisterConnection hand the managed connection
	 * straight to the group; this class keeps no record of it.
	 */
	@Override
	public void putConnection(WebtManagedConnection pcon) {
		group().putConnection(pcon);
	}

	@Override
	public void removeConnection(WebtManagedConnection pcon) {
		group().removeConnection(pcon);
	}

	@Override
	public int size() {
		return group().size();
	}

	@Override
	public void unregisterConnection(WebtManagedConnection pcon) {
		group().unregisterConnection(pcon);
	}
}
