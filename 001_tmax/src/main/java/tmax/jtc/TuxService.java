package tmax.jtc;

import java.util.HashMap;
import java.util.Map;

import tmax.common.util.logging.Journal;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCallDescripter;
import tmax.jtc.io.TuxCarrayBuffer;
import tmax.jtc.io.TuxFieldBuffer;
import tmax.jtc.io.TuxStringBuffer;
import tmax.jtc.util.TuxFieldTable;
import tmax.webt.WebtAttribute;
import tmax.webt.WebtDialogueException;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.WebtSystem;
import tmax.webt.WebtTXException;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtTimer;

/**
 * <p>
 *  원격도메인의 트랜잭셔널 서비스를 호출하기 위한 기능을 제공한다. 
 * <p>
 *  동기적 메시지 전송으로 {@link #tpcall(TuxBuffer data)}, {@link #tpcall(TuxBuffer data, WebtAttribute attr)} 등의 
 *  메소드를 호출하여 원격 서비스를 이용 할 수 있다.
 * <p>
 *  비동기적 메시지 전송으로 {@link #tpacall(TuxBuffer data)}, {@link #tpacall(TuxBuffer data, WebtAttribute attr)}의 
 *  {@link #tpacall} 요청버퍼 전송메소드와 수신버퍼를 수신하는 {@link #tpgetrply(TuxCallDescripter cd)}, 
 *  {@link #tpgetrply(TuxCallDescripter cd, WebtAttribute attr)} 등의 메소드를 이용할 수 있다.
 * <p>
 *  서비스 호출 인터페이스인 {@link #tpcall} 메소드는 요청버퍼와 
 *  제어설정정보를 가진 {@link tmax.webt.WebtAttribute}인자를 전달하면 수신버퍼를 반환하는 동기적 
 *  서비스 호출방법을 제공한다. 
 */
public class TuxService {
	private TuxConnection connection;
	private WebtAttribute attribute;
	private String domainName;
	private String serviceName;
	private String defaultCharset;
	private Journal logger;
	/**
	 * Request buffers from tpacall, keyed by their call descriptor, so tpgetrply can resend them
	 * to another clustered domain. Null means nothing is recorded and no resend happens.
	 */
	private Map cdBufferMap = null;
	private boolean acallRetry = false;

    /**
     * TuxConnection을 주고 지정한 도메인의 서비스를 호출하기 위한 TuxService 객체를 생성한다.
     * 
     * @param serviceName 원격도메인의 서비스명
     * @param connection TuxedoManager를 통해 얻어온  TuxConnection 객체
     */
	public TuxService(String serviceName, TuxConnection connection) {
		// Arguments are checked before any field is set, so a null argument never leaves a
		// half-built service.
		if( serviceName == null ) {
			throw new TuxServiceException( 4,
							 MessageUtil.getText("",4001, serviceName) );
		}
		if ( connection == null )
			throw new TuxServiceException( 4,
						MessageUtil.getText("",4000, connection) );
		this.connection = connection;
 		domainName = connection.getDomainName();
		logger = WebtLogger.getLogger(domainName);         
		this.attribute = new WebtAttribute();
		this.serviceName = serviceName;
		defaultCharset = WebtSystem.getDefaultCharset();
		// With this constructor, tpacall records buffers only when acall retry is enabled for the
		// domain.
		if (TuxedoManager.getManager().isAcallRetry(domainName)) {
			cdBufferMap = new HashMap();
			acallRetry = true;
		}
	}

    /**
     * 서비스명으로 원격도메인을 구분하여 서비스를 호출하기 위한 TuxservIce 객체를 생성한다.
     * 
     * @param serviceName 원격도메인의 서비스명
     */
	public TuxService(String serviceName) {
		// The domain comes from the service name. An unknown service throws instead of giving a
		// service bound to no domain.
		domainName = TuxedoManager.getManager().getServiceDomain(serviceName);
		if(domainName == null) {

			throw new TuxServiceException( 4,
				MessageUtil.getText("",4001, serviceName) );
		}
		connection = new TuxConnection(domainName, serviceName);
		logger = WebtLogger.getLogger(domainName);
		this.attribute = new WebtAttribute();
		this.serviceName = serviceName;
		defaultCharset = WebtSystem.getDefaultCharset();
		// Here the map always exists, so tpacall always records buffers. Only acallRetry decides
		// whether tpgetrply resends them.
		cdBufferMap = new HashMap();
		if (TuxedoManager.getManager().isAcallRetry(domainName)) {
			cdBufferMap = new HashMap();
			acallRetry = true;
		}
	}

    /**
     * webtconfig.xml에 설정된 원격 도메인과 그 도메인의 서비스를 호출하기 위한 TuxService 객체를 생성한다.
     * 
     * 
     * @param domainName webtconfig.xml에 설정된 remote domain name
     * @param serviceName 원격도메인의 서비스명
     */
	public TuxService(String domainName, String serviceName) {
		this.domainName = domainName;
		connection = new TuxConnection(domainName);
		logger = WebtLogger.getLogger(domainName);         
		this.serviceName = serviceName;
		this.serviceName = serviceName;
		this.attribute = new WebtAttribute();
		defaultCharset = WebtSystem.getDefaultCharset();
		cdBufferMap = new HashMap();
		if (TuxedoManager.getManager().isAcallRetry(domainName)) {
			cdBufferMap = new HashMap();
			acallRetry = true;
		}
	}

	/**
	 * <p>
	 * 다른 도메인의 서비스를 연속적으로 호출할 때 각각의 서비스 정보로 TuxService를 생성해야 하는 오버헤드를 없애기 위해 
	 * TuxService 인스턴스를 하나만 생성해 두고 각각의 원격 도메인에 맞는 서비스를 호출할 수 있도록
	 * 원격 도메인을 지정하는 메소드를 제공하여 TuxConnection 객체를 다시 생성한다. 
	 * </p>
	 *
	 * @param domainName 서비스를 호출하고자 하는 도메인명
	 */
	public void setDomain(String domainName) {
		// The current connection is kept when the domain is unchanged. A connection failure is
		// rethrown as a TuxServiceException.
		if(connection == null || ! connection.getDomainName().equals(domainName)) {
			try {
				connection = new TuxConnection(domainName);
				this.domainName = domainName;
			} catch (WebtException e) {
				throw new TuxServiceException( 4,
							 MessageUtil.getText("", 4050, domainName));
			}
		}
	}

	/**
	 * RM_STRING 타입의 송수신버퍼를 생성한다.
	 */
	public TuxBuffer createStringBuffer() {
		return new TuxStringBuffer(defaultCharset);
	}

	/**
	 * RM_STRING 타입의 송수신버퍼를 생성한다. 
	 * @param initialCapacity 버퍼 크기. 사용되지 않는다.
	 */
	public TuxBuffer createStringBuffer(int initialCapacity) {
		return new TuxStringBuffer(defaultCharset);
	}

	/**
	 * RM_CARRAY 타입의 송수신버퍼를 생성한다.
	 */
	public TuxBuffer createCarrayBuffer() {
		return new TuxCarrayBuffer(defaultCharset);
	}

	/**
	 * RM_CARRAY 타입의 송수신버퍼를 생성한다.  
	 * @param initialCapacity 버퍼 크기. 사용되지 않는다.
	 */
	public TuxBuffer createCarrayBuffer(int initialCapacity) {
		return new TuxCarrayBuffer(defaultCharset);
	}

	/**
	 * RM_FIELD 타입의 송수신버퍼를 생성한다. 
	 * @param table tuxedo시스템의 fieltable를 생성시켜 주기 위한 객체
	 */
	public TuxBuffer createFieldBuffer(TuxFieldTable table) {
		// Unlike the other field-buffer overloads, this one does not pass defaultCharset.
		return new TuxFieldBuffer( table);
	}

	/**
	 * RM_FIELD 타입의 송수신버퍼를 생성한다.
	 * @param useId FML 형식. 사용되지 않는다.
	 * @param table tuxedo시스템의 fieltable를 생성시켜 주기 위한 객체
	 */
	public TuxBuffer createFieldBuffer( boolean useId,TuxFieldTable table) {
		return new TuxFieldBuffer(table, defaultCharset);
	}

	/**
	 * RM_FIELD 타입의 송수신버퍼를 생성한다. 
	 * @param useId FML 형식. 사용되지 않는다.
	 * @param initialCapacity 버퍼 크기. 사용되지 않는다.
	 * @param table tuxedo시스템의 fieltable를 생성시켜 주기 위한 객체
	 */
	public TuxBuffer createFieldBuffer(boolean useId, int initialCapacity, TuxFieldTable table) {
		return new TuxFieldBuffer(table, defaultCharset);
	}

	/**
	 * 인자와 값을 설정한다. 
	 * @param attr 제어설정 값.
	 * @param value 제어설정 값.
	 */
	public void setAttribute(int attr, boolean value) {
		attribute.setAttribute(attr, value);
	}

	/**
	 *지정되어진 설정값을 리셋한다.
	 */
	public void clearAttribute() {
		attribute.clearAttribute();
	}

	/**
	 * 지정되어진 인자형에 대한 값을 리턴한다.
	 * @param attr 제어설정 값
	 * @return boolean 설정된 값
	 */
	public boolean getAttribute(int attr) {
		return attribute.getAttribute(attr);
	}

	/**
	 * default로 할당된 서비스를 호출한다. 기본 타임아웃 로직을 수행한다.
     * @param input 요청버퍼
	 * @return TuxBuffer 응답버퍼
	 */
	public TuxBuffer tpcall(TuxBuffer input) throws WebtException{
		// A timeout of -1 selects the default-timeout path in the four-argument tpcall.
		return tpcall(serviceName, input, attribute, -1);
	}

	/**
	 * 지정한 서비스를 호출한다. 기본 타임아웃 로직을 수행한다.
     * @param svcName 원격도메인의 서비스명
     * @param input 요청버퍼
     * @return TuxBuffer 응답버퍼
	 */
	public TuxBuffer tpcall(String svcName, TuxBuffer input) throws WebtException{
		return tpcall(svcName, input, attribute, -1);
	}

	/**
	 * default로 할당된 서비스를 호출한다. 출력에 대한 제어설정 값이 있으므로 제어설정값을 적용한다. 기본 타임아웃 로직을 수행한다. 시간이 초과되면 예외가 발생한다.
	 * @param intput 요청버퍼
	 * @param attr 제어설정
	 * @return TuxBuffer 응답버퍼
	 */
	public TuxBuffer tpcall(TuxBuffer intput, WebtAttribute attr) throws WebtException{
		return tpcall( serviceName, intput, attr, -1);
	}

	/**
	 * default로 할당된 서비스를 호출한다.
     * @param input 요청버퍼
     * @param timeout 서비스 호출 타임아웃(초). 0 이하이면 기본 타임아웃을 사용한다.
 	 * @return TuxBuffer 응답버퍼
	 */
	public TuxBuffer tpcall(TuxBuffer input, int timeout) throws WebtException{
		return tpcall(serviceName, input, attribute, timeout);
	}

	/**
	 * 지정한 서비스를 호출한다.
     * @param svcName 원격도메인의 서비스명
     * @param input 요청버퍼
     * @param timeout 서비스 호출 타임아웃(초). 0 이하이면 기본 타임아웃을 사용한다.
 	 * @return TuxBuffer 응답버퍼
	 */
	public TuxBuffer tpcall(String svcName, TuxBuffer input, int timeout) throws WebtException{
		return tpcall(svcName, input, attribute, timeout);
	}

	/**
	 * 지정한 서비스를 호출한다. 출력에 대한 제어설정 값이 있으므로, 제어설정값을 적용한다. 
	 * 시간이 초과되면 예외가 발생한다.
     * @param input 요청버퍼
     * @param timeout 서비스 호출 타임아웃(초). 0 이하이면 기본 타임아웃을 사용한다.
 	 * @return TuxBuffer 응답버퍼
 	 */
	public TuxBuffer tpcall(TuxBuffer input, WebtAttribute attr, int timeout) throws WebtException {
		return tpcall(serviceName, input, attr, timeout);
	}

	/**
	 * 지정한 서비스를 호출한다. 출력에 대한 제어설정 값이 있으므로 제어설정값을 적용한다.
	 * 시간이 초과되면 예외가 발생한다.
     * @param svcName 원격도메인의 서비스명
     * @param input 요청버퍼
     * @param timeout 서비스 호출 타임아웃(초). 0 이하이면 기본 타임아웃을 사용한다.
 	 * @return TuxBuffer 응답버퍼
 	 */
	public TuxBuffer tpcall(String svcName, TuxBuffer input, WebtAttribute attr, int timeout) throws WebtException {

		// attr is masked before use, so only the permitted bits reach the connection. A null attr
		// sends flag 0.
		int flag = (attr != null) ? attr.mask(297).value() : 0;
		
		if(logger.isLoggable(500)) {
			logger.debug("[RMTSVC-001] tpcall start. svc = "+svcName+", attr = "+attr+", timeout : "+timeout);
		}
		int count = 0;
		WebtTimer timer;
		boolean init = true;
		TuxBuffer rxBuffer;

		// An explicit timeout is in seconds and becomes milliseconds, e.g. 30 gives 30000. The
		// timer is built once, so every retry shares one deadline.
		if(timeout <= 0)
			timer = new WebtTimer(connection.getTpcalltimeout(flag) );
		else
			timer = new WebtTimer(timeout * 1000 );

		do {
			try {
				// The continue below skips the reset of init, so the path depends only on timeout.
				// With timeout <= 0 each attempt is tpacall plus tpgetrply given the raw timeout.
				// A positive timeout uses the blocking tpcall bounded by the timer.
				if (init && timeout <= 0 ) {
					TuxCallDescripter cd = connection.tpacall(input, svcName, flag);
					rxBuffer = connection.tpgetrply(cd, flag, timeout);
				} else {
					rxBuffer = connection.tpcall(input, svcName, flag, timer);
				}
			} catch (WebtException we) {
				// On TP error 6 the service is marked in the domain and the call is retried until
				// count reaches the sibling count. With 3 siblings there are at most 3 attempts;
				// any other error is rethrown at once.
				if(we.getTPError() == 6) {
					connection.getDomain().setLastNoentTime(svcName);
					if(++count < connection.getClusteringSiblingCount()) {
						// retry on another clustered domain
						connection = new TuxConnection( domainName, serviceName );
						continue;
					}
					else
						throw we;
				}
				else {
					throw we;
				}
			}
			init = false;

			// A reply whose buffer type differs from the request is an error only when flag bit
			// 0x100 is set, and the exception carries the reply. Otherwise the reply is returned
			// in whatever type it came back.
			boolean typeMatched = (input.getBufferType() == rxBuffer.getBufferType());
			if (!typeMatched && ((flag & 0x100) != 0) ) {
				throw new TuxServiceException(18, MessageUtil.getText(domainName, 4003,
					rxBuffer.getBufferTypeString()), rxBuffer );
			}
			if(logger.isLoggable(500)) {
				logger.debug("[RMTSVC-002] tpcall end");
			}
			return rxBuffer;
		} while(true);
	}

	/**
	 * default 서비스로 비동기 서비스를 호출한다. 
	 * OUTPUT 버퍼는 tpgetrply로 받아야 한다.
	 * 
	 * @return TuxCallDescripter 서비스 호출 descripter
 	 */
	public TuxCallDescripter tpacall(TuxBuffer input) throws WebtException {
		return tpacall( serviceName, input, attribute);
	}

	/**
	 * 비동기 서비스를 호출한다. OUTPUT 버퍼는 tpgetrply로 받아야 한다.
     * @param svcName 원격도메인의 서비스명
     * @param input 요청버퍼
     * @return TuxCallDescripter 서비스 호출 descripter
	 */
	public TuxCallDescripter tpacall(String svcName, TuxBuffer input) throws WebtException {
		return tpacall( svcName, input, attribute);
	}

	/**
	 * default 서비스로 비동기 서비스를 호출한다. OUTPUT 버퍼는 tpgetrply로 받아야 한다. WebtAttribute의 
	 * 설정에 따라간다. 
	 * @param input 요청버퍼
	 * @param attr 제어설정
	 * @return TuxCallDescripter 서비스 호출 descripter
	 */
	public TuxCallDescripter tpacall(TuxBuffer input, WebtAttribute attr) throws WebtException{
		return tpacall( serviceName, input, attr);
	}

	/**
	 * 비동기 서비스를 호출한다. OUTPUT 버퍼는 tpgetrply로 받아야 한다. WebtAttribute의 
	 * 설정에 따라간다. 
	 * @param svcName 원격도메인의 서비스명
	 * @param input 요청버퍼
 	 * @return TuxCallDescripter 서비스 호출 descripter
	 */
	public TuxCallDescripter tpacall(String svcName, TuxBuffer input, WebtAttribute attr) throws WebtException{
		// tpacall uses a different mask than tpcall.
		int flag = (attr != null) ? attr.mask(301).value() : 0;
		if(logger.isLoggable(500)) {
			logger.debug("[RMTSVC-003] tpacall start. attr = "+attr);
		}
		TuxCallDescripter cd = connection.tpacall(input, svcName, flag);
		// The key is the descriptor object the caller will pass back to tpgetrply.
		if (cdBufferMap != null) {
			cdBufferMap.put(cd, input);		
		}
		return cd;
	}

	/**
	 * Listener variant. The request is not recorded in cdBufferMap, so tpgetrply can never resend
	 * it.
	 */
	public TuxCallDescripter tpacall(String svcName, TuxBuffer input, WebtAttribute attr,
								  TuxAsyncMsgListener listener, TuxedoXid txid) throws WebtException {
		int flag = (attr != null) ? attr.mask(297).value() : 0;
		if(logger.isLoggable(500)) {
			logger.debug("[RMTSVC-003] tpacall listener start. attr = "+attr);
		}
		return connection.tpacall(input, svcName, flag, listener, txid);
	}

	/**
	 * 비동기 서비스에 대한 응답을 받는다.
	 * 
	 * @param cd 비동기 서비스를 호출하여 생성된 TuxCallDescripter 객체
	 * @return TuxBuffer 응답버퍼 객체
	 */
	public TuxBuffer tpgetrply(TuxCallDescripter cd) throws WebtException{
		return tpgetrply( cd, attribute);
	}

	/**
	 * 비동기 서비스에 대한 응답을 받는다. WebtAttribute의 설정에 따라간다. 
	 * 
	 * @param cd 비동기 서비스를 호출하여 생성된 TuxCallDescripter 객체
	 * @param attr 제어설정
	 * @return TuxBuffer 응답버퍼 객체
	 */
	public TuxBuffer tpgetrply(TuxCallDescripter cd, WebtAttribute attr) throws WebtException{
		return tpgetrply( cd, attr, -1);
	}

	/**
	 * 비동기 서비스에 대한 응답을 받는다.
	 * 
	 * @param cd 비동기 서비스를 호출하여 생성된 TuxCallDescripter 객체
	 * @param timeout tpgetrply에 대한 timeout
	 * @return TuxBuffer 응답버퍼 객체
	 */
	public TuxBuffer tpgetrply(TuxCallDescripter cd, int timeout) throws WebtException{
		return tpgetrply( cd, attribute, timeout);
	}

	/**
	 * 비동기 서비스에 대한 응답을 받는다. WebtAttribute의 설정에 따라간다.
	 * 
	 * @param cd 비동기 서비스를 호출하여 생성된 CallDescripter 객체
	 * @param attr 제어설정
	 * @param timeout tpgetrply에 대한 timeout
	 * @return TuxBuffer 응답버퍼 객체
	 */
	public TuxBuffer tpgetrply(TuxCallDescripter cd, WebtAttribute attr, int timeout) throws WebtException{
		int flag = (attr != null) ? attr.mask(417).value() : 0;
		if(logger.isLoggable(500)) {
			logger.debug("[RMTSVC-004] tpgetrply start. attr = "+attr);
		}
		TuxBuffer rcvbuf;
		int count = 0;
		TuxCallDescripter newCd = null;
		boolean init = true;
		WebtTimer timer;
		// One timer covers the first wait and every resend, so the whole call is bounded by a
		// single deadline.
		if(timeout <= 0)
			timer = new WebtTimer(connection.getTpcalltimeout(flag)  );
		else
			timer = new WebtTimer(timeout * 1000 );

		while (true) {
			try {
				if (init)
					rcvbuf = connection.tpgetrply(cd, flag, timer);
				else
					rcvbuf = connection.tpgetrply(newCd, flag, timer);

				if (cdBufferMap != null)
					cdBufferMap.remove(cd);
				return rcvbuf;
			} catch (WebtException we) {
				// A resend happens only on TP error 6, with acallRetry set and a map present, at
				// most sibling count minus one times. With 3 siblings that is the first wait plus
				// two resends.
				if (we.getTPError() == 6) {
					connection.getDomain().setLastNoentTime(cd.getServiceName());
					if( !(acallRetry && cdBufferMap != null &&
						++count < connection.getClusteringSiblingCount()) )
						throw we;

					// resend the original request on another clustered domain
					connection = new TuxConnection( domainName, cd.getServiceName() );
					TuxBuffer sndbuf = (TuxBuffer)(cdBufferMap.get(cd));
					// A descriptor with no recorded request, such as one from another TuxService
					// instance, rethrows the original error.
					if (sndbuf == null) throw we;

					if (init)
						cdBufferMap.remove(cd);
					else
						cdBufferMap.remove(newCd);

					// The resend takes its service name and flags from the stored buffer's header,
					// not from this call's flag.
					newCd = connection.tpacall(sndbuf,
							   sndbuf.getHeader().getServiceName(),
							   sndbuf.getHeader().getSvciFlags(),
							   timer);
					// The caller's descriptor is updated in place so it stays valid after a
					// resend. It is then re-registered with the same buffer for further retries.
					cd.copyFromCd(newCd);
					cdBufferMap.put(cd, sndbuf);
					init = false;
				}
				else {
					throw we;
				}
			}
		}
	}

	/**
	 * default로 할당되어진 서비스를 대화형으로 호출한다.
	 * @param recvNext 수신전용 설정인자이며, 송신전용 여부는 이인자의 not(!) 값이다.
	 * @return TuxCallDescripter cd
     */
	public TuxCallDescripter tpconnect( boolean recvNext )
									throws WebtServiceException, WebtIOException, WebtTXException,WebtDialogueException {
		return tpconnect( null, null, recvNext);
	}

	/**
	 * default로 할당되어진 서비스를 대화형으로 호출한다.
     *
	 * @param sndbuf 송신버퍼
	 * @param recvNext 수신전용 설정인자이며, 송신전용 여부는 이인자의 not(!) 값이다.
	 * @return TuxCallDescripter cd
	 */
	public TuxCallDescripter tpconnect( TuxBuffer sndbuf, boolean recvNext  )
									throws WebtServiceException, WebtIOException, WebtTXException,WebtDialogueException {
		return tpconnect(sndbuf, null, recvNext);
	}

	/**
	 * default로 할당되어진 서비스를 대화형으로 호출한다.
     *
	 * @param attr 대화형에 대한 제어설정값
	 * @param recvNext 수신전용 설정인자이며, 송신전용 여부는 이인자의 not(!) 값이다.
	 * @return TuxCallDescripter cd
	 */
	public TuxCallDescripter tpconnect( WebtAttribute attr, boolean recvNext  )
									throws WebtServiceException, WebtIOException, WebtTXException,WebtDialogueException {
		return tpconnect(null, attr, recvNext);
	}

	/**
	 * default로 할당되어진 서비스를 대화형으로 호출한다.
     *
	 * @param sndbuf 송신버퍼
	 * @param attr 제어설정값
	 * @param recvNext 수신전용 설정인자이며, 송신전용 여부는 이인자의 not(!) 값이다.
	 * @return TuxCallDescripter cd
     */
	public TuxCallDescripter tpconnect( TuxBuffer sndbuf, WebtAttribute attr, boolean recvNext )
										throws WebtIOException, WebtServiceException, WebtTXException {
		
		// A null attr gets a fresh attribute. The direction not chosen is cleared: recvNext clears
		// 2048, otherwise 4096 is cleared.
		attr = (attr == null) ? new WebtAttribute() : attr;
		attr.mask(41).
				add(recvNext ? 4096 : 2048);
		attr.sub(recvNext ? 2048 : 4096);

		// attr becomes this service's attribute. isSendNext, isRecvNext and later calls without
		// their own attribute now read it, and a caller-supplied attr is changed in place.
		attribute = attr;
		return connection.tpconnect(sndbuf, serviceName, attr, recvNext);
	}

	/**
	 * 대화중인 서비스로 송신버퍼를 전송한다.
     *
	 * @param cd tpconnect 응답 CallDescripter
	 * @param tx 송신버퍼
	 */
	public void tpsend(TuxCallDescripter cd, TuxBuffer tx, boolean recvNext)
				throws WebtServiceException, WebtIOException, WebtDialogueException {
		tpsend(cd, tx, null, recvNext);
	}

	/**
	 * 대화중인 서비스로 송신버퍼를 전송한다.
     *
	 * @param cd tpconnect 응답 CallDescripter
	 * @param tx 송신버퍼
	 * @param attr 제어설정
	 */
	public void tpsend(TuxCallDescripter cd, TuxBuffer tx, WebtAttribute attr, boolean recvNext)
				throws WebtServiceException, WebtIOException, WebtDialogueException {

		attr = (attr == null) ? new WebtAttribute() : attr;
		attr.mask(33).
				add( recvNext ? 4096 : 2048 );
		attr.sub( recvNext ? 2048 : 4096);
		// As in tpconnect, the attribute passed here replaces the service's attribute.
		attribute = attr;

		connection.tpsend(cd, tx, attr, recvNext);
	}

	/**
	 * 대화중인 서비스의 수신버퍼를 기다려 반환하고, 수신 메시지에 따라 송수신 상태를 갱신한다.
     *
	 * @param cd 대화형 서비스를 호출하여 생성된 CallDescripter 객체
	 * @return TuxBuffer 응답버퍼 객체
     */
	public TuxBuffer tprecv(TuxCallDescripter cd) throws WebtIOException, WebtServiceException, WebtDialogueException {
		return tprecv(cd, null);
	}

	/**
	 * 대화중인 서비스의 수신버퍼를 기다려 반환하고, 수신 메시지에 따라 송수신 상태를 갱신한다.
     *
	 * @param cd 대화형 서비스를 호출하여 생성된 CallDescripter 객체
	 * @param attr 제어설정
	 * @return TuxBuffer 응답버퍼 객체
     */
	public TuxBuffer tprecv(TuxCallDescripter cd, WebtAttribute attr) throws WebtIOException, WebtServiceException, WebtDialogueException {
		TuxBuffer buffer = connection.tprecv(cd, attr);
		// The direction bits are read from the flags in the received header, not from the attr
		// argument.
		WebtAttribute rcvAttr = new WebtAttribute(buffer.getHeader().getSvciFlags());
		int op = buffer.getHeader().getMessageType();

		// Message types 2, 3 and 6 clear both direction bits, so isSendNext and isRecvNext both
		// return false. Otherwise, if the peer's flags carry 4096, control turns to sending: 4096
		// is cleared and 2048 set.
		if (op == 2 || op == 3 || op == 6) {
			this.attribute.sub(2048);
			this.attribute.sub(4096);
		} else {
			boolean rcv = rcvAttr.getAttribute(4096);
			if (rcv) {
				attribute.sub(4096);
				attribute.add(2048);
			}
		}

		return buffer;
	}

	/**
	 * These read the direction bits kept by tpconnect, tpsend and tprecv.
	 */
	public boolean isSendNext() {
		return (getAttribute(2048) ? true : false);
	}
	public boolean isRecvNext() {
		return (getAttribute(4096) ? true : false);
	}

	/**
	 * 대화형 서비스 연결을 끊는다. cd가 null이면 아무것도 하지 않는다.
	 * 
	 * @param cd 대화형 서비스를 호출하여 생성된 CallDescripter 객체
     */
	public void tpdiscon(TuxCallDescripter cd) throws WebtIOException, WebtServiceException {
		if( cd != null)
			connection.tpdiscon(cd);
	}

	/**
	 * Default Charset을 설정한다.
	 * @param charset 설정할 charset
	 */
	public void setDefaultCharset(String charset) {
		// Only buffers created afterwards use the new charset; each buffer gets the charset when
		// it is built.
		defaultCharset = charset;
	}

	/**
	 * Default Charset을 가져온다.
	 * @return String charset.
	 */
	public String getDefaultCharset() {
		return defaultCharset;
	}

	/**
	 * 호출하고자 하는 서비스명을 설정한다. 
	 * @param serviceName 설정할 서비스명
	 */
	public void setServiceName(String serviceName) {
		// The name becomes the default for overloads without svcName. It is also used for the
		// connection rebuilt when tpcall retries.
		if( serviceName == null )
			throw new TuxServiceException( 4, MessageUtil.getText("",4001, serviceName) );

		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}
	
	protected String getDomainName() {
		return domainName;
	}
	
} // end of TuxService
