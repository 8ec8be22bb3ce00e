package com.renmeno.hms;

import java.util.Hashtable;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Consumer 객체와 ID로 리스너들을 저장하는 테이블.
 * 
 */
public class WebtMessageListener {
	/**
	 * The map is created with the object, so add and remove work after either constructor.
	 */
	Hashtable listenerMap = new Hashtable();
	
	/**
	 *  생성자.
	 * 
	 */
	public WebtMessageListener(){
		
	}

	/**
	 * 생성자.
	 * 
	 * 주어진 ConsumerID로 리스너를 등록한다.
	 */
	public WebtMessageListener(int sessid, int consid,
			MessageListener ml) {
		// Entries are looked up with a new WebtConsumerID, so lookup depends on WebtConsumerID's
		// equals and hashCode.
		WebtConsumerID consID = new WebtConsumerID(sessid, consid);

		listenerMap.put(consID, ml);
	}

	/**
	 * ConsumerID를 기준으로 리스너를 연결.
	 * 
	 */
	public void addMessageListener(int sessid, int consid,
			MessageListener ml) {
		WebtConsumerID consID = new WebtConsumerID(sessid, consid);
		
		listenerMap.put(consID, ml);
	}
	
	/**
	 * ConsumerID를 기준으로 리스너 제거.
	 * 
	 */
	public void removeMessageListener(int sessid, int consid) {
		WebtConsumerID consID = new WebtConsumerID(sessid, consid);
		listenerMap.remove(consID);
	}
	
	/**
	 * ConsumerID를 기준으로 Consumer 검색.
	 * 
	 */
	public void onMessage(int sessid, int consid, Message msg) {
		WebtJmsContainer.getConsumer(consid, sessid);
	}

}
