package tmax.webt;

import tmax.common.BufferAccess;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtFieldBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtStringBuffer;
import tmax.webt.util.WebtProperties;

/**
 * 
 * Webt Buffer는 Webt 프로토콜과의 인터페이스를 담당하며, 기본적으로 
 * FIELD, STRING, CARRAY 3가지 버퍼 형태로 구분된다.
 * 
 * @see		WebtStringBuffer
 * @see		WebtCarrayBuffer
 * @see		WebtFieldBuffer
 */

public abstract class WebtBuffer implements BufferAccess{
	/**
	 * Indexed by buffer type code. Only indices 2 to 5 and 9 hold names; the rest repeat the index
	 * as text.
	 */
	public final static String[] BUFFER_TYPE = 
			{"0", "1", "FIELD_TYPE", "STRING_TYPE", "CARRAY_TYPE", 
			"START_TYPE", "6", "7", "8", "HEADER_TYPE"};
	/**
	 * BufferType을 나타내는 Constant로, 유효한 버퍼 타입 중 가장 낮은 값을 나타낸다.
	 */
	public static final int BT_FIELD  = 2;
	/**
	 * BufferType을 나타내는 Constant로, String 형태의 데이터(문자열)를 위한 버퍼를 의미
	 */
	public static final int BT_STRING = 3;
	/**
	 * BufferType을 나타내는 Constant로, 바이너리 데이터를 위한 버퍼를 의미
	 */
	public static final int BT_CARRAY = 4;
	protected WebtHeader header;

	/**
	 * 버퍼의 문자셋 정보
	 */
	protected String charset = WebtSystem.getDefaultCharset();
	
	protected static final int DEFAULT_BUFFER_SIZE = 1024;
	
	static {
		WebtProperties prop = new WebtProperties();
	}
	
	/**
	 * 
	 * @param header WebtHeader 객체 인스턴스
	 */
	public WebtBuffer(WebtHeader header) {
		// header is stored as given and may be null. Only getBufferTypeString() and
		// getServiceName() check for that; the other header getters throw NullPointerException.
		this.header = header;
	}
	
	public WebtBuffer() {
		header = new WebtHeader();
	}
	
	/**
	 * 
	* 헤더 정보를 취득한다
	* 
	* @return WebtHeader의 인스턴스 
	 */
	public WebtHeader getHeader() {
		return this.header;
	}
	
	/**
	 * 버퍼의 타입을 반환한다
	 * @return 버퍼의 타입
	 */
	public int getBufferType() {
		return header.getBufferType();
	}
	
	public String getBufferTypeString() {
		if(header == null) 
			return null;
		int type = header.getBufferType();
		// Codes below BT_FIELD or beyond the table come back as plain numbers; for example, type
		// 12 gives "12".
		if(type < BT_FIELD || type >= BUFFER_TYPE.length)
			return Integer.toString(type);
		else
			return BUFFER_TYPE[type];
	}
	
	/**
	 * 버퍼의 OwnerService를 반환한다
	 * @return 서비스명
	 */
	public String getServiceName() {
		return (header==null)?null:header.getSvciNameString();
	}
	
	/**
	 * 버퍼의 TPRETURN 시 전달한 사용자지정 고유반환코드를 반환한다 
	 * @return 사용자지정 고유반환값
	 */
	public int getUserReturnCode() {
		return header.getReturnCode();
	}

    /**
     * 버퍼의 기본 문자셋 반환
     * @return 기본 문자셋
     */
	public String getDefaultCharset(){
		return charset; 	
	}

    /**
     * 버퍼 데이터 길이
     * @return 데이터 길이
     */
	public int getDataLength(){ 	
		return header.getSvciLen(); 	
	}

    /**
     * 호출 디스크립터
     * @return 디스크립터
     */
	public int getCallDescriptor(){ 
		return header.getSvciCd(); 	
	}

	/**
	 * 버퍼의 문자셋 지정
	 * @param charset 버퍼 문자셋
	 */
	public void setDefaultCharset(String charset){
		this.charset = charset;
	}

	/**
	 * 문자열(String) 버퍼 생성 (시스템 기본 문자셋 자동적용)
	 * @return WebtStringBuffer
	 */
	public static WebtBuffer createStringBuffer() {
		// The system default is read at call time and handed to the new buffer.
		String cs = WebtSystem.getDefaultCharset();

		return new WebtStringBuffer(cs);
	}

	/**
	 * 문자열(String) 버퍼 생성
	 * @param charset 문자셋
	 * @return WebtStringBuffer
	 */
	public static WebtBuffer createStringBuffer(String charset)
	{
		return new WebtStringBuffer(charset);
	}

	/**
	 * 바이트배열(byte[]) 버퍼 생성 (시스템 기본 문자셋 자동적용)
	 * @return WebtCarrayBuffer
	 */
	public static WebtBuffer createCarrayBuffer() {
		String cs = WebtSystem.getDefaultCharset();

		return new WebtCarrayBuffer(cs);
	}

	/**
	 * 바이트배열(byte[]) 버퍼 생성
	 * @param  charset 문자셋
	 * @return WebtCarrayBuffer
	 */
	public static WebtBuffer createCarrayBuffer(String charset)
	{
		return new WebtCarrayBuffer(charset);
	}

	/**
	 * 필드(FieldBuffer) 버퍼 생성 (시스템 기본 문자셋 자동적용)
	 * @return WebtFieldBuffer
	 */
	public static WebtBuffer createFieldBuffer() {
		String cs = WebtSystem.getDefaultCharset();

		return new WebtFieldBuffer(cs);
	}

	/**
	 * 필드(FieldBuffer) 버퍼 생성
	 * @param  charset 문자셋
	 * @return WebtFieldBuffer
	 */
	public static WebtBuffer createFieldBuffer(String charset)
	{
		return new WebtFieldBuffer(charset);
	}

	/**
	 * 버퍼에 문자열을 입력
	 * @param val 입력할 문자열
	 */
	public void setString(String val) throws WebtBufferException {
		// Uses this buffer's charset, not the current system default. setDefaultCharset() changes
		// it for later calls.
		this.setString(val, this.charset);
	}

	/**
	 * 버퍼에 값을 문자열로 반환
	 * @return String 
	 */
	public String getString() throws WebtBufferException {
		return getString(this.charset);
	}
}
