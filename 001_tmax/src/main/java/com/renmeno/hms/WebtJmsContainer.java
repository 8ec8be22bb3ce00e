package com.renmeno.hms;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.jms.JMSException;

/**
 * Hashtable기반 Map Container이다.<br>
 * 이 곳에 Hashtable의 Key값으로 사용되는 ConnectionID, SessionID는 정수이고
 * 이는 전체작동중에서 유니크하다는 가정하에 이루어졌다.
 */
public class WebtJmsContainer {
	/**
	 * 현재 연결되어있는 세션이다.
	 */
	public static Hashtable sessionMap = new Hashtable();

	/**
	 * 현재 연결되어 있는 Session안의 Producer
	 */
	public static Hashtable producerMap = new Hashtable();

	/**
	 * 현재 연결되어 있는 Session안의 Consumer
	 */
	public static Hashtable consumerMap = new Hashtable();

	/**
	 * 현재 연결되어 있는 Session안의 Browser
	 */
	public static Hashtable browserMap = new Hashtable();

	/**
	 * Session ID를 이용하여 그 Session을 만든 Connection을 검색하기 위한 map.
	 */
	public static Hashtable connectionParentMap = new Hashtable();

	/**
	 * 등록된 durable 구독자의 정보를 갖는 map.
	 */
	public static Hashtable durableNameMap = new Hashtable();
	
	/**
	 * Maps a connection ID to the HashSet of its internal session IDs.
	 */
	public static Hashtable connectionSessionMap = new Hashtable();
	
	/**
	 * Maps a connection ID to its WebtConnection. The no-argument WebtConnection constructor fills
	 * it.
	 */
	public static Hashtable connectionMap = new Hashtable();

	/**
	 * Both counters are pre-incremented under the class lock, so the first ID issued is 1. After
	 * Integer.MAX_VALUE the values wrap to negative.
	 */
	public static int current_sessid = 0;

	public static int current_connid;
	
	/**
	 * 내부 Session ID를 생성한다.<br>
	 * @return session id
	 */
	public static synchronized int getNewSessionID() {
		return ++current_sessid;
	}
	
	/**
	 * Connection ID를 생성한다.<br>
	 * @return connection id
	 */
	public static synchronized int getNewConnectionID() {
		return ++current_connid;
	}
		
	/**
	 * 하나의 Connection에 속한 모든 Session에 대한 정보를 갖는 Iterator객체를 반환한다.<br>
	 * @param connid Session을 취한 Connection의 ID
	 * @return Iterator 객체
	 */	
	public static synchronized Iterator getSessionInterator( int connid ) {
		// This never returns null; an unknown connection gives an empty iterator. The iterator
		// runs over a copy, so close can remove sessions while iterating.
		Object obj = connectionSessionMap.get( new Integer( connid ));
		HashSet sessionSet = null;
		if( obj != null && obj instanceof HashSet ) {
			sessionSet = (HashSet)obj;
		} else {
			sessionSet = new HashSet();
		}
		return new HashSet(sessionSet).iterator();
	}
	/**
	 * 하나의 Session 에 속한 모든 Consumer에 대한 정보를 갖는 Iterator객체를 반환한다.<br>
	 * @param sessid Consumer를 소유한 Session의 ID
	 * @return Iterator 객체
	 */
	public static synchronized Iterator getConsumerInterator( int sessid ) {
		// This iterates the consumer IDs, which are the keys, not the consumers. An unknown
		// session gives an empty iterator.
		Object obj = consumerMap.get( new Integer( sessid ));
		Hashtable consumerTable = null;
		if( obj != null && obj instanceof Hashtable  ) {
			consumerTable = (Hashtable)obj;
		} else {
			consumerTable = new Hashtable();
		}
		return consumerTable.keySet().iterator();
	}

	/**
	 * 자바 클라이언트 측 고유의 Session id값을 갖는 session 객체와,
	 * 이 session이 포함된 Connection 객체를 Map에 사상하고,
	 * Connection id 별 Session id 목록에 추가한다.<br>
	 * @param id
	 * @param sess
	 * @param conn
	 * @param connid
	 */
	public static synchronized void addSession(int id, WebtSession sess, WebtConnection conn, int connid) {
		// Adding an existing ID replaces both the session and its recorded parent connection.
		sessionMap.put(new Integer(id), sess);
		connectionParentMap.put( new Integer(id), conn );
		Object obj = connectionSessionMap.get( new Integer( connid ));
		HashSet sessionSet = null;
		if( obj != null && obj instanceof HashSet ) {
			sessionSet = ( HashSet )obj;
		} else {
			sessionSet = new HashSet();
		}
		sessionSet.add( new Integer(id));
		// This put matters only when a new set was created. For an existing set it stores the same
		// object again.
		connectionSessionMap.put(new Integer(connid), sessionSet);
	}

	/**
	 * sessionid 로 등록된 session정보를 삭제한다.
	 * session이 소유했던 Producer, Consumer, Browser를 모두 제거하고 close 한다.
	 * @param id
	 * @return session을 만든 Connection 객체
	 * @throws JMSException
	 */
	public static WebtConnection removeSession(int id, int connid) throws JMSException {
		synchronized (WebtJmsContainer.class) {
		Object obj = connectionSessionMap.get( new Integer( connid ));
		HashSet sessionSet = null;
		if( obj != null && obj instanceof HashSet ) {
			sessionSet = (HashSet)obj;
		}
		sessionSet.remove( new Integer( id ));
		connectionSessionMap.put( new Integer(connid ), sessionSet);
		}
		
		// Each child table is taken out of its map before its members are closed. Producers are
		// closed first, then consumers, then browsers. The closes wait for server replies, so
		// they run without the container lock, which the reader thread needs to deliver them.
		Hashtable tmp = (Hashtable) producerMap.remove(new Integer(id));
		if (tmp != null) {
			Enumeration enumeration = tmp.elements();
			while (enumeration.hasMoreElements()) {
				((WebtMessageProducer) enumeration.nextElement()).close();
			}
		}
		tmp = (Hashtable) consumerMap.remove(new Integer(id));
		if (tmp != null) {
			Enumeration enumeration = tmp.elements();
			while (enumeration.hasMoreElements()) {
				((WebtMessageConsumer) enumeration.nextElement()).close();
			}
		}
		tmp = (Hashtable) browserMap.remove(new Integer(id));
		if (tmp != null) {
			Enumeration enumeration = tmp.elements();
			while (enumeration.hasMoreElements()) {
				((WebtQueueBrowser) enumeration.nextElement()).close();
			}
		}
		sessionMap.remove(new Integer(id));
		// Returns the connection that created the session, or null if none was recorded.
		return (WebtConnection) connectionParentMap.remove( new Integer(id));
	}

	/**
	 * session id를 키로 가지는 Producer Hashtable map에 producer id 를
	 * 키로하는 producer 객체를 추가한다.<br>
	 * 해당 session id 에 대한 producer Hashtable 이 없다면 이를 생성해 등록한다.<br>
	 * @param sessid
	 * @param prodid
	 * @param prod
	 */
	public static synchronized void addProducer(int sessid, int prodid,
			WebtMessageProducer prod) {
		// A session's sub-table is created on its first add. A repeated prodid replaces the
		// earlier producer.
		Object oldmap = producerMap.get(new Integer(sessid));
		Hashtable submap;
		if (oldmap == null) {
			submap = new Hashtable();
			producerMap.put(new Integer(sessid), submap);
		} else {
			submap = (Hashtable) oldmap;
		}
		submap.put(new Integer(prodid), prod);
	}

	/**
	 * session id를 키로 가지는 Consumer Hashtable map에 consumer id를
	 * 키로 하는 consumer 객체를 추가한다.<br>
	 * 해당 session id에 대한 Consumer Hashtable이 없다면 이를 생성해 등록한다.<br>
	 * @param sessid
	 * @param consid
	 * @param cons
	 */
	public static synchronized void addConsumer(int sessid, int consid,
			WebtMessageConsumer cons) {
		Object oldmap = consumerMap.get(new Integer(sessid));
		Hashtable submap;
		if (oldmap == null) {
			submap = new Hashtable();
			consumerMap.put(new Integer(sessid), submap);
		} else {
			submap = (Hashtable) oldmap;
		}
		submap.put(new Integer(consid), cons);
	}

	/**
	 * durable 구독자로 등록될 Consumer 를 Container Map에 추가한다.<br>
	 * 해당 Session 에 대한 Consumer Hashtable 이 없다면 이를 생성해 등록한다.<br>
	 * durable name 을 등록된 Consumer의 Destination 이름으로 기억시킨다.
	 * @param sessid
	 * @param consid
	 * @param name
	 * @param cons
	 */
	public static synchronized void addDurable(int sessid, int consid,
			String name, WebtMessageConsumer cons) {
		// This works like addConsumer and also maps the durable name to the destination name, and
		// reusing a name overwrites the older mapping. Hashtable refuses null, so the name, cons,
		// its dest and the dest name must all be non-null.
		Object oldmap = consumerMap.get(new Integer(sessid));
		Hashtable submap;
		if (oldmap == null) {
			submap = new Hashtable();
			consumerMap.put(new Integer(sessid), submap);
		} else {
			submap = (Hashtable) oldmap;
		}
		submap.put(new Integer(consid), cons);
		durableNameMap.put(name, cons.dest.name);
	}

	/**
	 * QueueBrowser 를 Map 에 추가한다.
	 * @param sessid
	 * @param browid
	 * @param brow
	 */
	public static synchronized void addBrowser(int sessid, int browid,
			WebtQueueBrowser brow) {
		Object oldmap = browserMap.get(new Integer(sessid));
		Hashtable submap;
		if (oldmap == null) {
			submap = new Hashtable();
			browserMap.put(new Integer(sessid), submap);
		} else {
			submap = (Hashtable) oldmap;
		}
		submap.put(new Integer(browid), brow);
	}

	/**
	 * producer를 Container Map에서 제거한다.<br> 
	 * @param cliid
	 * @param sessid
	 */
	public static synchronized void removeProducer(int cliid, int sessid) {
		// An unknown session or producer ID is ignored. An emptied sub-table stays in producerMap.
		Hashtable ht = (Hashtable) producerMap.get(new Integer(sessid));
		if (ht != null) {
			ht.remove(new Integer(cliid));
		}
	}

	/**
	 * Consumer를 Container Map에서 제거한다.<br> 
	 * @param cliid
	 * @param sessid
	 */
	public static synchronized void removeConsumer(int cliid, int sessid) {
		Hashtable ht = (Hashtable) consumerMap.get(new Integer(sessid));
		if (ht != null) {
			ht.remove(new Integer(cliid));
		}
	}

	/**
	 * session의 consumer id를 이용해 consumer를 반환한다.<br>
	 * @param cliid
	 * @param sessid
	 * @return WebtMessageConsumer 객체
	 */
	public static synchronized  WebtMessageConsumer getConsumer(int cliid, int sessid) {
		Hashtable ht = (Hashtable) consumerMap.get(new Integer(sessid));
		if (ht != null) {
			Object obj = ht.get(new Integer(cliid));
			// A missing entry fails this instanceof test too and ends in null.
			if (obj instanceof WebtMessageConsumer) {
				return (WebtMessageConsumer) obj;
			}
		}
		return null;
	}

	/**
	 * durable name 등록을 삭제하고 더이상 이름으로 Destination 을 검색하지 못하도록 한다.
	 * @param name
	 */
	public static synchronized void removeDurable(String name) {
		durableNameMap.remove(name);
	}

	/**
	 * QueueBrowser 를 Map 에서 제거한다.
	 * @param cliid
	 * @param sessid
	 */
	public static synchronized void removeBrowser(int cliid, int sessid) {
		Hashtable ht = (Hashtable) browserMap.get(new Integer(sessid));
		if (ht != null) {
			ht.remove(new Integer(cliid));
		}
	}

	/**
	 * WebtConnection 역시 Map에서 검색가능하도록 한다.
	 * @param sessid
	 * @return WebtConnection 객체 반환
	 */
	public static synchronized WebtConnection searchParentConnection(int sessid) {
		return (WebtConnection) connectionParentMap.get(new Integer(sessid));
	}

	/**
	 * durable name에 해당하는 destination을 반환한다.
	 * @param name
	 * @return destination 이름
	 */
	public static synchronized String searchDestinationNameForDurable(
			String name) {
		return (String) durableNameMap.get(name);
	}

	/**
	 * session id로 session객체를 map에서 반환한다.
	 * @param id
	 * @return WebtSession 객체
	 */
	public static synchronized WebtSession getSession(int id) {
		return (WebtSession) sessionMap.get(new Integer(id));
	}
	
	/**
	 * session id와 consumer id로 consumer를 검색한다. 없으면 null을 반환한다.
	 */
	public static WebtMessageConsumer searchConsumerByID(int sessid, int consid ) {
		// Unlike getConsumer, this does not take the class lock. Each Hashtable call locks only
		// its own table.
		Object obj = consumerMap.get( new Integer(sessid));
		if( obj instanceof Hashtable ) {
			Hashtable ht = (Hashtable)obj;
			Object obj2 = ht.get( new Integer( consid ));
			if( obj2 instanceof WebtMessageConsumer ) {
				return (WebtMessageConsumer)obj2;
			}
		}
		return null;
	}
	
	
	/**
	 * Connection Container Map 에 이 객체를 추가시킨다.
	 * @param id
	 * @param conn
	 */
	public static void addConnection( int id, WebtConnection conn ) {
		// connectionMap is public and can be reassigned, hence the null checks. These three
		// methods do not take the class lock.
		if( connectionMap == null ) {
			connectionMap = new Hashtable();
		}
		connectionMap.put( new Integer(id), conn );
	}
	
	/**
	 * 고유 ID에 해당하는 Connection 객체를 제거한다.
	 * @param id
	 * @return 제거된 Connection 객체, 없으면 null
	 */
	public static WebtConnection removeConnection( int id ) {
		if( connectionMap == null ) {
			return null;
		}
		// Returns null for an unknown ID.
		Object obj = connectionMap.remove( new Integer( id ) );
		if( obj instanceof WebtConnection ) {
			return ( WebtConnection )obj;
		} else {
			return null;
		}
	}
	
	public static WebtConnection getConnection( int id ) {
		if( connectionMap == null ) {
			return null;
		}
		Object obj = connectionMap.get( new Integer( id ));
		if( obj instanceof WebtConnection ) {
			return ( WebtConnection)obj;
		} else {
			return null;
		}
	}

}
