package com.renmeno.hms;

import javax.jms.Destination;

/**
 * 
 * JMS Java API에서 사용되는 Destination Interface에 대한 구현이다.<br>
 * 
 * @see javax.jms.Destination
 */
public class WebtDestination implements Destination {
	
	/**
	 * Package-visible. WebtJmsContainer.addDurable reads it directly.
	 */
	String name;

	/**
	 * 주어진 이름의 Destination 을 생성한다.<br>
	 */
	public WebtDestination( String n ) {
		name = n;
	}
	
}
