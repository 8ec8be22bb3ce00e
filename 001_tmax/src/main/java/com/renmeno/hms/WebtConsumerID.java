/*
 * Makes a session ID and consumer ID pair usable as a hash-map key: equals compares both numbers,
 * so separate instances with the same pair match, and getConsumer looks the pair up in
 * WebtJmsContainer.
 */
package com.renmeno.hms;

/**
 * WebtConsumer를 Session ID와 Consumer ID에 대응시켜 유지하기 위한 
 * Map key 객체<br>
 */
public class WebtConsumerID {

	private int sessid;
	
	private int consid;
	
	public WebtConsumerID(int id1, int id2) {
		sessid = id1;
		consid = id2;
	}
	
	public int getSessionID() {
		return sessid;
	}
	
	public int getConsumerID() {
		return consid;
	}
	
	public void setSessionID(int id) {
		sessid = id;
	}
	
	public void setConsumerID(int id) {
		consid = id;
	}
	
	public WebtMessageConsumer getConsumer() {
		return WebtJmsContainer.getConsumer( consid,sessid);
	}
	
	public boolean equals( Object obj ) {
		if( obj instanceof WebtConsumerID ) {
			return 
			((( WebtConsumerID )obj).getConsumerID() == consid ) &&
			((( WebtConsumerID )obj).getSessionID() == sessid );
		}else {
			return false;
		}
	}
	
	public int hashCode() {
		// Session 2, consumer 5 gives (2 << 16) + 5 = 131077.
		return ( sessid << 16 ) + consid;
	}
}
