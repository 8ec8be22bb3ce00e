/*
 * Holds connection metadata in package-visible fields that other package code sets directly, since
 * there are no setters or constructor; each getter returns its field unchanged, so an unset number
 * reads 0 and an unset string or enumeration reads null.
 */
package com.renmeno.hms;

import java.util.Enumeration;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

/**
 * 
 * JMS Java API에서 사용되는 ConnectionMetaData에 대한 구현이다.<br>
 * @see javax.jms.ConnectionMetaData 
 */
public class WebtConnectionMetaData implements ConnectionMetaData {

	int majorVersion;
	
	int minorVersion;
	
	String providerName;
	
	String version;
	
	/**
	 * Each call returns this same Enumeration object, not a fresh one.
	 */
	Enumeration propertyNames;
	
	int providerMajorVersion;
	
	int providerMinorVersion;
	
	String providerVersion;
	
	/**
	 * @return 설정된 JMS major version을 반환한다.<br>
	 * @throws JMSException
	 */
	public int getJMSMajorVersion() throws JMSException {
		return majorVersion;
	}

	public int getJMSMinorVersion() throws JMSException {
		return minorVersion;
	}

	public String getJMSProviderName() throws JMSException {
		return providerName;
	}

	public String getJMSVersion() throws JMSException {
		return version;
	}

	public Enumeration getJMSXPropertyNames() throws JMSException {
		return propertyNames;
	}

	public int getProviderMajorVersion() throws JMSException {
		return providerMajorVersion;
	}

	public int getProviderMinorVersion() throws JMSException {
		return providerMinorVersion;
	}

	public String getProviderVersion() throws JMSException {
		return providerVersion;
	}

}
