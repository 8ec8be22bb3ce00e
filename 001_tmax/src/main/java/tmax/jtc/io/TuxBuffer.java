package tmax.jtc.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import tmax.common.BufferAccess;
import tmax.jtc.util.TuxFieldTable;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.WebtSystem;
import tmax.webt.util.MessageUtil;

/**
 * web T 메시지 데이터를 담는 기본 버퍼<br>
 * tmax.jtc.io.Tux 용 TypedBuffer <br>
 * #&#64;$text(5000)# 메소드가 유효하지 않습니다. 지원되는 버퍼 타입 : #&#64;$text(None)# <br>
 
 */
public abstract class TuxBuffer implements BufferAccess {

	/**
	 * 제어 버퍼 타입을 설정한다.
	 * #&#64;버퍼 타입(BT_CONTROL)를 지정한다.
	 */
	public static final int BT_CONTROL = 1;

	/**
	 * 문자열 버퍼 타입을 설정한다.
	 * #&#64;버퍼 타입(BT_STRING)를 지정한다.
	 */
	public static final int BT_STRING = 3;
	
	/**
	 * 바이트 배열 버퍼 타입을 설정한다.
	 * #&#64;버퍼 타입(BT_CARRAY)를 지정한다.
	 */
	public static final int BT_CARRAY = 4;
	
	/**
	 * FML16 버퍼 타입을 설정한다.
	 * #&#64;버퍼 타입(BT_FML16)를 지정한다.
	 */
	public static final int BT_FML16 = 5;

	/**
	 * FML32 버퍼 타입을 설정한다.
	 * #&#64;버퍼 타입(BT_FML32)를 지정한다.
	 */
	public static final int BT_FML32 = 6;

	/**
	 * 버퍼 전송시 사용되는 헤더를 카프셀화한다.
	 */
	protected TuxHeader header;

	/**
     * 디폴트 캐릭터셋
     */
	protected String charset = WebtSystem.getDefaultCharset();
	
	/**
	 * 헤더의 길이
	 */
	private int serializedHeaderSize = 0;

	/**
	 * 입력받은 헤더로 버퍼를 생성한다.
	 * @param header  헤더
	 */
	public TuxBuffer(TuxHeader header) {
		this.header = header;
	}
	
	/**
	 * 오피코드와 진단코드로 버퍼를 생성한다.
	 * @param opcode 클라이언트로부터 받은 호출형태(교환호출 TPxxx)
	 * @param diag 호출의 결과 진단코드
	 */
	public TuxBuffer(int opcode, int diag) {
		// Buffer type 0 matches none of the BT_ constants.
		header = new TuxHeader();
		header.setBufferType(0);
		header.setMessageType(opcode);
		header.setDiagCode(diag);
	}
	
	/**
	 * 입력받은 버퍼타입으로 메시지로 직렬화할수 있는 기본내부버퍼를 생성한다.
	 * @param buftype 버퍼타입
	 */
	public TuxBuffer(int buftype) {
		header = new TuxHeader(false);
		header.setBufferType( buftype );
		// Buffer types with no udata mapping, such as BT_CONTROL, store -1 here.
		header.getMetaHeader().setUdataType( bufTypeToTypeNo(buftype) );
	}
	
	/**
	 * #&#64;입력 받은 버퍼타입에 해당하는 MetaHeader의 udata type no.를 반환한다.
	 * @param bufType 버퍼타입
	 * @return udata type no.
	 */
	public int bufTypeToTypeNo(int bufType) {
		// BT_CONTROL and any unlisted type map to -1.
		switch(bufType) {
			case BT_STRING :
				return 17;
			case BT_CARRAY :
				return 16;
			case BT_FML16 :
				return 18;
			case BT_FML32 :
				return 23;
			default : return -1;
		}
	}
	
	/**
	 * 버퍼가 가지고 있는 헤더를 반환한다.
	 * @return 버퍼가 가지고 있는 헤더
	 */
	public TuxHeader getHeader() {
		return header;
	}
	
	/**
	 * #&#64;버퍼타입을 문자열로 리턴
	 * #&#64;$text(5000)#
	 */
	public String getBufferTypeString() {
		return header.getBufferTypeString();
	}

	/**
	 * #&#64;서비스명을 지정한다.
	 * @param name 서비스 이름
	 */
	public void setServiceName(String name) {
		header.setSvciName(name);
	}
	
	/**
	 * #&#64;기본 캐릭터셋을 변경한다.
	 * @param charset [String] 변환하고자 하는 캐릭터셋
	 */
	public void setDefaultCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * #&#64;문자열 데이터를 설정한다.
	 * #&#64;캐릭터셋의 이름을 설정한다.
	 * @param val 설정할 문자열
	 * @param charset 지정할 캐릭터셋의 이름
	 */
	public void setString(String val, String charset) throws WebtBufferException {
		// The base class rejects every data accessor, naming the current buffer type. Subclasses
		// override only the accessors their buffer type supports.
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * #&#64;문자열을 반환한다.
	 * @return String 버퍼의 데이터
	 */
	public String getString(String charset) throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * #&#64;바이트 배열 데이터를 설정한다.
	 * @param byte[] 설정할 바이트 배열 
	 */
	public void setBytes(byte[] val) throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * #&#64;바이트 배열 데이터를 설정한다.
	 * @param val 설정할 바이트 배열 
	 * @param doCopy copy여부
	 */
	public void setBytes(byte[] val, boolean doCopy) throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * #&#64;버퍼의 데이터를 반환한다.
	 * @return byte[] 버퍼의 데이터
	 */
	public byte[] getBytes() throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * #&#64;버퍼의 데이터를 반환한다.
	 * @param doCopy copy여부
	 * @return byte[] 버퍼의 데이터
	 */
	public byte[] getBytes(boolean doCopy) throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * #&#64;버퍼에 WebtField 형태의 값을 추가한다.
	 * @param fldkey 추가할 필드 키
	 * @return 추가한 필드
	 */
	public WebtField createField(int fldkey) throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * #&#64;버퍼에 WebtField 형태의 값을 추가한다.
	 * @param fldkey 추가할 필드 키
	 * @return 추가한 필드
	 */
	public WebtField createField(String fldkey) throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * #&#64;버퍼의 데이터를 WebtField의 형태로 반환한다.
	 * @param fldkey 필드 키
	 * @return WebtField 해당 키의 필드
	 */
	public WebtField getField(int fldkey) throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * #&#64;버퍼의 데이터를 WebtField의 형태로 반환한다.
	 * @param fldkey 필드 이름
	 * @return WebtField 해당 키의 필드
	 */
	public WebtField getField(String fldkey) throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}
	
	/**
	 * #&#64;주어진 키를 가진 필드를 버퍼 내부에서 제거하고 반환한다.
	 * @param fldkey 제거할 필드 키
	 * @return 제거한 필드
	 */
	public WebtField removeField(int fldkey) throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * #&#64;주어진 키를 가진 필드를 버퍼 내부에서 제거하고 반환한다.
	 * @param fldkey 제거할 필드 키
	 * @return 제거한 필드
	 */
	public WebtField removeField(String fldkey) throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * #&#64;모든 필드들의 목록을 반환한다.
	 * @return Vector 모든 필드들의 목록
	 */
	public Vector getFields() throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * #&#64;모든 키 값들의 목록을 반환한다.
	 * @return Vector 버퍼의 데이터가 오브젝트 형태로 저장된 Vector
	 */
	public Vector getFieldKeyNames() throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * This throws even though no throws clause is declared, so WebtBufferException must be
	 * unchecked.
	 */
	public String getFieldName(int key) {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}
	
	/**
	 * No field table by default, and setFieldTable ignores its argument. Subclasses that use one
	 * must override both.
	 */
	public TuxFieldTable getFieldTable() {
		return null;
	}
	
	public void setFieldTable(TuxFieldTable table) {
	}
	
	/*
	 * #&#64;버퍼에 저장된 모든 데이터를 삭제한다.
	 */
	public void clear() {
		// Only the header is reset here. Subclasses that hold data must also clear it.
		header.clear();
	}

	/**
	 * #&#64;버퍼의 해당 위치에 있는 바이트 배열을 반환한다. 
	 * @param offset 데이터의 위치
	 * @param length 읽어올 데이터 길이
	 * @return byte[] 버퍼의 데이터
	 */
	public byte[] getBytes(int offset, int length) throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * #&#64;버퍼의 해당위치에 있는 문자열을 반환한다.<br>
	 * @param offset 문자열의 위치
	 * @param length 읽어올 문자열 길이
	 * @return String 버퍼의 데이터
	 */
	public String getString(int offset, int length) throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * #&#64;주어진 바이트 배열을 버퍼의 어느 위치부터 삽입한다
	 * @param offset 데이터의 위치
	 * @param value 써넣을 바이트 배열
	 * @return 실제 버퍼값을 써넣은 데이터의 길이
	 */
	public int setBytes(int offset, byte[] value) throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * 주어진 바이트 배열을 버퍼에 삽입한다
	 * @param value 바이트배열
	 * @param off 바이트배열에서 읽을 시작off-set
	 * @param len 바이트배열에서 읽을 길이
	 * @return 실제 버퍼값을 써넣은 데이터의 길이
	 */
	public int setBytes(byte[] value, int off, int len) throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * 주어진 문자열을 버퍼의 어느 위치부터 삽입한다
	 * @param value 저장할 문자열 
	 * @param offset 시작오프셋(버퍼의 데이터 시작점을 기준으로한 상대적위치)
	 */
	public int setString(int offset, String value) throws WebtBufferException {
		throw new WebtBufferException(
			4,
			MessageUtil.getText("", 5000, getBufferTypeString()));
	}


	/**
	 * <br>
	 * 	응용 프로세스에서 결과상태를 반환하기위해 이 값을 세팅하면,
	 *  diagcode (리턴 값으로 넘겨지지만 응용프로세스에서 의미없음)대신 이 값이 리턴됨.
	 */
	public int getUserReturnCode() {
		return header.getReturnCode();
	}

	/**
	 * 버퍼 타입를 반환한다.
	 * @return 버퍼 타입
	*/
	public int getBufferType() {
		return header.getBufferType();
	}

	/**
	 * 데이터 길이를 반환한다.
	 * @return 데이터 길이
	 */
	public int getDataLength() {
		return header.getSvciLen();
	}

	/**
	 * 호출 디스크립터를 반환한다.
	 * @return 호출 디스크립터
	 */
	public int getCallDescriptor() {
		return header.getSvciCd();
	}

	/**
	 * 공통형 메시지(service code)인지 Xid형인지 여부를 반환한다.
	 * @return 
	 */
	public boolean isCommonType() {
		// Types 7..13 (prepare through heuristic) are XID type and all others are common. For
		// example TPCALL 1 and TPSTART 14 are common, while TPCOMMIT 9 is XID type.
		int type = header.getMessageType();
		return type < Tux.TPPREPARE || type > Tux.TPHERURISTC;
	}

	/**
	 * #&#64;문자열 데이터를 설정한다.
	 * @param val 저장할 문자열
	 */
	public void setString(String val) throws WebtBufferException {
		// Uses the buffer's current charset, which setDefaultCharset may have changed from the
		// system default.
		setString(val, charset);
	}

	/**
	 * #&#64;문자열 데이터를 반환한다.
	 * @return 문자열 데이터
	 */
	public String getString() throws WebtBufferException {
		return getString(charset);
	}

	public String toString() {
		return header.toString();
	}

	/**
	 * Stays 0 until a subclass records the size after serializing.
	 */
	protected void setSerializedHeaderSize(int serializedHeaderSize) {
		this.serializedHeaderSize = serializedHeaderSize;
	}

	public int getSerializedHeaderSize() {
		return serializedHeaderSize;
	}

	/**
	 * Wire format is a 4-byte length, then the bytes, then zero padding to a 4-byte multiple. For
	 * example, 5 bytes write length 5, 5 data bytes and 3 pad bytes. Null and the empty string
	 * both write length 0 with no data. Encoding uses the platform default charset, not the buffer
	 * charset.
	 */
	public void writeString(DataOutputStream out, String str) throws IOException {
		if (str == null) {
			out.writeInt(0);
			return;
		}
        
		// The length is taken from a separate getBytes call. It must equal the byte count written
		// below, or the padding and the reader fall out of step.
		out.writeInt(str.getBytes().length);
		byte[] typebytes = str.getBytes();
		// Rounds up to a multiple of 4, e.g. (5 + 3) / 4 * 4 = 8.
		int totalLength = (typebytes.length + 3) / 4 * 4;
		out.write(typebytes, 0, typebytes.length);
		for (int i = typebytes.length; i < totalLength; i++) {
			out.writeByte(0);
		}
	}
	
	public String readString(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			throw new IOException("invalid string length : " + length);
		}
		// A zero length reads back as null, so null and the empty string cannot be told apart
		// after a round trip.
		if (length == 0) return null;
		byte[] bytes = readBytes(in, length);
		// Padding must be consumed here, or the next read starts inside it.
		int totalLength = (length + 3) / 4 * 4;
		// 4바이트 정렬용 패딩을 건너뛴다
		for (int i = length; i < totalLength; i++) {
			in.readByte();
		}

		// Decoded with the platform default charset, the same charset writeString encodes with.
		return new String(bytes);
	}

	/**
	 * The output grows only as bytes actually arrive, at most 8192 at a time. A large bogus length
	 * therefore ends in EOFException from readFully rather than one allocation of its full size up
	 * front.
	 */
	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunkSize);
			in.readFully(chunk, 0, n);
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}
}
