package tmax.jtc.io;

import tmax.webt.jeus.TuxedoXid;

/*************************************************
 *
 * 키레벨 	 (디스패처가 식별하는) 식별자(키)
 *
 * 식별자 :: tpcall (교환호출자가 없음) :: tpconnect (교환호출자가 있음)
 *        이것을 표현하는 식발자(key)가 필요함
 *
 *************************************************/
public class Key {
	// Branch Code or Handle
	private int intKey;
	// Service Code or SessionId
	private int intSubkey;
	// XID Key Value
	private TuxedoXid xidKey;
	
	// 공통형 메시지(service code)인지 Xid형인지 구분하는 플래그 값
	private boolean commonType;

	public Key(TuxHeader header) {
		commonType = header.isCommonType();
		intKey = header.getSvciCd();
		intSubkey = header.getSvciCd2();
		xidKey = header.getXid();
	}
	
	/**
	 * 브랜치 코드(디스패처)/핸들(교환호출)을 반환한다.
	 * @return 브랜치 코드/핸들
	 */
	public int getIntKey() { return intKey; }
	
	/**
	 * 서비스 코드/세션아이디를 반환한다.
	 * @return intSubkey
	 */
	public int getIntSubkey() { return intSubkey; }

	/**
	 * 공통형 메시지(service code)인지 Xid형인지 여부를 반환한다.
	 * @return 
	 */
	public boolean isCommonType() { return commonType; }
	
	/**
	 * 공통형 Key와 Xid형 Key를 서로 바꾼다.
	 */
	public void flipType() { commonType = !commonType; }
	

	/**
	 * hash code를 반환한다.
	 * Common Message 일 경우 intSubkey값은 무시된다.
	 * @return hashCode
	 */
	public int hashCode() {
		// Common keys hash on intKey alone and ignore intSubkey. XID keys hash on the xid, so they
		// need a non-null xidKey. flipType changes the hash, so never flip a key while it sits in
		// a hash table.
		return commonType ? (intKey) : xidKey.hashCode();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Key)) return false;
		Key key = (Key) obj;
		// The comparison mode comes from this key's type, not the other key's, matching hashCode.
		if (commonType) {
			return intKey == key.intKey;
		} else { // XID
			return xidKey.equals(key.xidKey);
		}
	}

	public String toString() {
		return intKey + " ::: " + (xidKey == null ? "NO-TX" : xidKey.toString());
	}
}
