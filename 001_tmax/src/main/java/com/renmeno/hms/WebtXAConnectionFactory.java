package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;

import tmax.webt.WebtException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.io.AbstractWebtConnectionGroup;
import tmax.webt.io.WebtConnectionPoolInfo;

/**
 * Pooled connection group that wraps each pooled connection in an XA connection carrying this
 * factory's HMS name.
 */
public class WebtXAConnectionFactory
	extends AbstractWebtConnectionGroup
	implements XAConnectionFactory
{
	String hms; /* HMS 이름 */

	public WebtXAConnectionFactory(String type, String groupname) {
		super(type, groupname);
	}

	public XAConnection createXAConnection() throws JMSException {
		return(XAConnection) new WebtXAConnection(getConnection(), hms);
	}

	/**
	 * The user name and password are not used. This returns the same kind of connection as the
	 * no-argument form.
	 */
	public XAConnection createXAConnection(String userName, String password) throws JMSException {
		return (XAConnection) new WebtXAConnection(getConnection(), hms);
	}

	@Override
	public int available() {
		return available();
	}

	@Override
	public void checkConnections(boolean checkAlive, boolean failback) {
		checkConnections(checkAlive, failback);
	}

	@Override
	public void checkConnections(boolean failback) {
		checkConnections(failback);
	}

	@Override
	public void destroy() {
		destroy();
	}

	@Override
	public tmax.webt.WebtConnection getConnection(long timeout) throws WebtException {
		return getConnection(timeout);
	}

	@Override
	public WebtConnectionPoolInfo getConnectionPoolInfo() {
		return getConnectionPoolInfo();
	}

	@Override
	public tmax.webt.WebtConnection peekConnection(long timeout) throws WebtException {
		return peekConnection(timeout);
	}

	@Override
	public tmax.webt.WebtConnection peekConnection() throws WebtException {
		return peekConnection();
	}

	@Override
	public void putConnection(WebtManagedConnection pcon) {
		putConnection(pcon);
	}

	@Override
	public void removeConnection(WebtManagedConnection pcon) {
		removeConnection(pcon);
	}

	@Override
	public int size() {
		return size();
	}

	@Override
	public void unregisterConnection(WebtManagedConnection pcon) {
		unregisterConnection(pcon);
	}
}
