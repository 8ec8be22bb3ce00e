package com.renmeno.hms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtConnectionPool;
import tmax.webt.WebtException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.io.AbstractWebtConnectionGroup;
import tmax.webt.io.WebtConnectionPoolInfo;

/**
 * 
 * JMS API에서 사용되는 ConnectionFactory에 대한 구현이다.<br>
 * 자바 클라이언트에서도 ConnectionFactory로부터 Connection객체를 생성하게 된다.<br>
 * @see javax.jms.ConnectionFactory
 */
public class WebtConnectionFactory extends AbstractWebtConnectionGroup implements
		ConnectionFactory {

	/**
	 * Package-visible. It is passed unchanged to every connection made here: the HMS server name.
	 */
	String hms;

	/**
	 * serverName is the HMS server name; endpointName names the pool group (WebtConnectionPool,
	 * e.g. from webt.properties) that supplies the underlying connections.
	 */
	public WebtConnectionFactory(String serverName, String endpointName) {
		super(serverName, endpointName);
		hms = serverName;
	}

	/** The pool's group of this name: every pool method below goes to it. */
	WebtConnectionGroup group() {
		return WebtConnectionPool.getGroup(groupName);
	}

	/**
	 * 
	 * 연결 그룹으로부터 얻은 연결로 WebtConnection객체를 생성한다.<br>
	 */
	public Connection createConnection() throws JMSException {
		// Each call takes one connection from the group. The new WebtConnection holds it, and its
		// close() closes it.
		return new WebtConnection(getConnection(),hms);
	}

	/**
	 * 사용자 이름과 패스워드는 무시하고 createConnection()과 같이 동작한다.
	 * @param userName 사용자 id
	 * @param password 사용자 password
	 * @throws JMSException
	 */
	public Connection createConnection(String userName, String password)
			throws JMSException {
		return new WebtConnection(getConnection(),hms);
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
