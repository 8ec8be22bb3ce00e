/*
 * JMS factory behaviour comes from default methods, so an implementing class needs only
 * getConnection and getHMSName. Each create call takes one Webt connection and wraps it in the
 * queue, topic or XA connection type of its sub-interface. The user/password overloads and the
 * generic createConnection forms all lead to the one typed method, so each path builds the same
 * kind of connection. The XA interfaces extend the plain ones, so an XA factory also hands out
 * non-XA connections through the inherited methods.
 */
package com.renmeno.hms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

/**
 * The JMS factory part shared by the connection groups that are also JMS factories
 * (WebtShared*, WebtShared*2 and WebtClustered* ConnectionFactory): each connection made wraps
 * one connection taken from the group and carries the group's HMS name, as in
 * WebtConnectionFactory. User name and password are not used.
 */
public interface HMSConnectionFactory {

	/**
	 * Called once for each JMS connection that is created, and the new connection wraps whatever
	 * this returns.
	 */
	tmax.webt.WebtConnection getConnection();

	String getHMSName();

	interface Queue extends HMSConnectionFactory, QueueConnectionFactory {
		default QueueConnection createQueueConnection() throws JMSException {
			return new WebtQueueConnection(getConnection(), getHMSName());
		}
		default QueueConnection createQueueConnection(String user, String pw) throws JMSException {
			return createQueueConnection();
		}
		/**
		 * The generic createConnection returns a queue connection, so code written against the
		 * unified JMS API still gets queue behaviour from this factory.
		 */
		default Connection createConnection() throws JMSException {
			return createQueueConnection();
		}
		default Connection createConnection(String user, String pw) throws JMSException {
			return createQueueConnection();
		}
	}

	interface Topic extends HMSConnectionFactory, TopicConnectionFactory {
		default TopicConnection createTopicConnection() throws JMSException {
			return new WebtTopicConnection(getConnection(), getHMSName());
		}
		default TopicConnection createTopicConnection(String user, String pw) throws JMSException {
			return createTopicConnection();
		}
		default Connection createConnection() throws JMSException {
			return createTopicConnection();
		}
		default Connection createConnection(String user, String pw) throws JMSException {
			return createTopicConnection();
		}
	}

	interface XAQueue extends Queue, XAQueueConnectionFactory {
		default XAQueueConnection createXAQueueConnection() throws JMSException {
			return new WebtXAQueueConnection(getConnection(), getHMSName());
		}
		default XAQueueConnection createXAQueueConnection(String user, String pw) throws JMSException {
			return createXAQueueConnection();
		}
		/**
		 * createXAConnection and createConnection both draw on the same getConnection, so XA and
		 * plain connections come from the same group.
		 */
		default XAConnection createXAConnection() throws JMSException {
			return createXAQueueConnection();
		}
		default XAConnection createXAConnection(String user, String pw) throws JMSException {
			return createXAQueueConnection();
		}
	}

	interface XATopic extends Topic, XATopicConnectionFactory {
		default XATopicConnection createXATopicConnection() throws JMSException {
			return new WebtXATopicConnection(getConnection(), getHMSName());
		}
		default XATopicConnection createXATopicConnection(String user, String pw) throws JMSException {
			return createXATopicConnection();
		}
		default XAConnection createXAConnection() throws JMSException {
			return createXATopicConnection();
		}
		default XAConnection createXAConnection(String user, String pw) throws JMSException {
			return createXATopicConnection();
		}
	}
}
