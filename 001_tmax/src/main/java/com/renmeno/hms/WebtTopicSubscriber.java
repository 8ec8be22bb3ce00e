/*
 * Topic subscriber handle: every constructor records the topic as dest, the given consumer id,
 * type 2 and the durable flag and name. The two forms taking a selector also set nolocal, and the
 * (topic, selector, id) form fixes it to false.
 */
package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class WebtTopicSubscriber
	extends WebtMessageConsumer
	implements TopicSubscriber
{
	boolean durable; /* durable */
	String name; /* durable name */

	/**
	 * This form and the (topic, name, durable, id) form leave selector and nolocal as the
	 * inherited fields already hold them; the forms without a durable flag store an empty name and
	 * durable false.
	 */
	public WebtTopicSubscriber(WebtTopic top, int etc) {
		dest = top;
		durable = false;
		name = "";
		type = 2;
		consid = etc;
	}

	public WebtTopicSubscriber(WebtTopic top, String sel, int etc) {
		dest = top;
		durable = false;
		name = "";
		nolocal = false;
		selector = sel;
		type = 2;
		consid = etc;
	}

	public WebtTopicSubscriber(WebtTopic top, String n, boolean dur, int etc) {
		dest = top;
		durable = dur;
		name = n;
		type = 2;
		consid = etc;
	}

	public WebtTopicSubscriber(WebtTopic top, String n, String sel, boolean noloc, boolean dur, int etc) {
		dest = top;
		durable = dur;
		name = n;
		nolocal = noloc;
		selector = sel;
		type = 2;
		consid = etc;
	}

	public boolean getNoLocal() throws JMSException {
		return nolocal;
	}

	public Topic getTopic() throws JMSException {
		return  (Topic) dest;
	}
}
