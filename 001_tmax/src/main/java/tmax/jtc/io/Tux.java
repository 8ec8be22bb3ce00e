package tmax.jtc.io;

/**
 * WebT 전송시 사용되는 각종 정보들을 정의함.
 */
public interface Tux {

	/**
	 * 코드 알고리즘 제안일
	 */
	String issue = "2004.01.29 09:44";
	
	/**
	 * control data에서 사용되는 매직 넘버 SVCI, RPLY 일때.
	 */
	int MAGIC = 0x73903842;
	int MAGIC10 = 0x91039858;

	//
	// base message type (local domain)
	//
	int TPCALL = 1;
	int TPSUCCESS = 2;
	int TPFAIL = 3;

	//
	// inter-domain message
	//
	int TPCONNECT = 4;
	int TPSEND = 5;
	int TPDISCON = 6;

	/**
	 * Types TPPREPARE through TPHERURISTC (7..13) are the XID-type messages in
	 * TuxBuffer.isCommonType.
	 */
	int TPPREPARE = 7;
	int TPREADY = 8;
	int TPCOMMIT = 9;
	int TPDONE = 10;
	int TPCOMPLETE = 11;

	int TPROLLBACK = 12;
	int TPHERURISTC = 13;

	//
	// intra-domain message
	//
	int TPSTART = 14;
	int TPSTART_RPLY = 15;

	/**
	 * Indexed by message type minus one, e.g. TPCOMMIT 9 gives msg[8] "commit".
	 */
	String msg[] = { "tpcall", "tpsuccess", "tpfail", "", "", "", "prepare", "ready", "commit",
			"done", "", "rollback", "", "start", "session"};
}
