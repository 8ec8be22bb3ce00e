/*
 * Tracks one outstanding call by a Key built from its header and hands back the reply. arrived
 * stores the reply buffer, then either wakes threads blocked in waitReply or, when a listener was
 * supplied, passes it a success buffer or a TuxServiceException. waitReply blocks on this object's
 * monitor until a reply arrives or the timer runs out. For listener calls, callers poll isTimeout
 * instead. Equality and hashing delegate to Key, so a descriptor can be looked up by another one
 * built from a matching header.
 */
package tmax.jtc.io;

import tmax.jtc.TuxAsyncMsgListener;
import tmax.jtc.TuxServiceException;
import tmax.jtc.TuxServiceFailException;
import tmax.jtc.util.TuxFieldTable;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtTimer;

/**
 * 교환 호출시 사용하는 일종의 key가 되는 클래스임.
 */
public class TuxCallDescripter {
	private Key key;
	private TuxBuffer rcvData;
	private TuxFieldTable table;

	private TuxAsyncMsgListener listener;
	private WebtTimer timer;
	private String domainName;
	private String svcname;
	private int seqNo;
	private int info;


	public TuxCallDescripter(TuxHeader header, TuxFieldTable table) {
		this(header, table, null, -1L, null);
	}

	public TuxCallDescripter(TuxHeader header, TuxFieldTable table, 
		TuxAsyncMsgListener listener, long timeout, String domainName) {

		key = new Key(header);
		this.table = table;
		this.listener = listener;
		this.timer = null;
		// A timer exists only for listener calls with a non-negative timeout; in every other case
		// isTimeout returns false.
		if (listener != null && timeout >= 0) {
			timer = new WebtTimer(timeout);
		}

		this.domainName = domainName;	
		// getSeqNo returns the current value and then increments it, so the first call yields 1.
		this.seqNo = 1;
		svcname = header.getServiceName();
	}

	public synchronized void arrived(TuxBuffer data) {
		rcvData = data;
		WebtLogger.getDefaultLogger().dev("data arrived");

		// With no listener the reply is collected by waitReply; notifyAll wakes every thread
		// waiting on this descriptor, which shares the lock with waitReply.
		if (listener == null) {
			// waitReply에서 대기 중인 스레드를 깨운다
			notifyAll(); 
		}
		else {

			/* 
			 * 1. 에러 상태이면 TuxServiceException 객체로 만든 후
			 *    listener에게 넘긴다.
			 */

			if (data.getHeader().getMessageType() != Tux.TPSUCCESS
				&& data.getHeader().getMessageType() != Tux.TPDONE
				&& data.getHeader().getMessageType() != Tux.TPREADY) {
				// Any message type other than TPSUCCESS, TPDONE or TPREADY counts as an error;
				// diag 11 gives a TuxServiceFailException, any other diag a TuxServiceException,
				// and both carry the header's return code.
				int diag = data.getHeader().getDiagCode();
				int urcode = data.getHeader().getReturnCode();
				TuxServiceException we;
				if(diag == 11) {
					we = new TuxServiceFailException(MessageUtil.getText(domainName, 1017), data);
					we.setUrcode(urcode);
				}
				else {
					we = new TuxServiceException(diag, MessageUtil.getText(domainName, 1017), data);
					we.setUrcode(urcode);
				}
				listener.handleError(we);
			}
			else {
				// 2. 성공 상태이면 TuxBuffer 그대로 넘긴다 
				listener.handleEvent(rcvData);
			}
		}
	}

	public synchronized boolean isArrived() {
		return rcvData != null;
	}

	public Key getKey() {
		return key;
	}

	public void setTable(TuxFieldTable fieldTable) {
		this.table = fieldTable;
	}

	public TuxFieldTable getTable() {
		return table;
	}

	/**
	 * The loop rechecks rcvData after each wake because wait may return early or before the reply
	 * is set; timer.elapsed updates the time remaining for the next wait.
	 */
	public synchronized TuxBuffer waitReply(WebtTimer timer)
		throws InterruptedException {
		WebtLogger.getDefaultLogger().dev("start wait reply");

		// *** 데이터를 받을 때까지 대기
		while (rcvData == null && timer.remaining() > 0) {
			wait(timer.remaining());
			timer.elapsed();
		}
		WebtLogger.getDefaultLogger().dev("exit wait reply");

		// *** 시간이내에 데이터를 받았으면 rcvData반환
		if (rcvData != null) {
			return rcvData;
		}
		// *** 타이임아웃이면 태이아웃 에러를 반환
		else {
			// On timeout a new failure buffer is returned rather than an exception thrown; diag 13
			// is the same code isTimeout reports.
			return new TuxControlBuffer( Tux.TPFAIL, 13 );
		}
	}

	/*****************************************************************
	*
	*     Object
	*
	******************************************************************/

	public int hashCode() {
		return key.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof TuxCallDescripter)) {
			return false;
		}
		else {
			Key another = ((TuxCallDescripter) obj).key;
			return key.equals(another);
		}
	}

	// 디버그용 문자열

	public String toString() {
		// super.hashCode is used so that descriptors with equal keys can still be told apart in
		// logs.
		return "[" + super.hashCode() + "] " + key.toString();
	}

	/*****************************************************************
	*
	* 비동기 교환 호출시 tpcall과는 다르게 timeout 검사를 해야함.
	* timeout 검사를 수시로 해서 타임 아웃인 경우 적절한 처리를 해야함.
	*
	******************************************************************/

	public boolean isTimeout() {
		if (timer == null) {
			return false;
		}
		else {
			timer.elapsed();
			if (timer.remaining() <= 0) {
				// Once time has run out, every call reports to the listener again and returns
				// true.
				listener.handleError(new TuxServiceException(13, "reply time out", (TuxBuffer)null ));
				return true;
			}
		}
		return false;
	}

	public int getSeqNo() {
		return seqNo++;
	}

	public String getServiceName() {
		return svcname;
	}

	public TuxBuffer getRcvData() {
		return rcvData;
	}

	public TuxAsyncMsgListener getListener() {
		return listener;
	}

	public WebtTimer getTimer() {
		return timer;
	}

	public String getDomainName() {
		return domainName;
	}

	public int getInfo() {
		return info;
	}

	/**
	 * References are shared, not copied, and reading other.getSeqNo advances the other
	 * descriptor's counter by one.
	 */
	public void copyFromCd(TuxCallDescripter other) {
		this.key       = other.getKey();
		this.rcvData   = other.getRcvData();
		this.table     = other.getTable();
		this.listener  = other.getListener();
		this.timer     = other.getTimer();
		this.domainName = other.getDomainName();
		this.svcname   = other.getServiceName();
		this.seqNo     = other.getSeqNo();
		this.info      = other.getInfo();
	}

}
