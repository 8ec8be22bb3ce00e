package tmax.bea.jolt.pool;

/**
 * TMAX Server 에 접속을 위한  Connection 객체
 */
public class Connection {
	/**
	 * 접속된 서버 주소를 반환한다
	 * @return host addr
	 */
    public String getAddr(){return null;}
    
	/**
	 * 접속 상태 반환
	 * @return <code>true</code> if client state if CONNECTED
	 */
    public boolean isAlive(){return false;}
    
}
