package tmax.webt;

/**
 * 	<code>WebtBufferException</code>은 Webt 버퍼 처리 중 발생하는 예외 클래스이다.
 */
public class WebtBufferException extends WebtServiceException {

	/**
	 * 지정한 예외 메시지를 가지는 <code>WebtBufferException</code> 객체를 생성한다.<br>
	 * 에러 코드는 32이다.<br>
	 * <br>
	 * @param msg error message
	 */
	public WebtBufferException(String msg){
		// Both message-only constructors use error code 32. Pass errno explicitly for any other
		// code.
		this(32, msg, null);
	}

	/**
	 * 지정한 예외 메시지를 가지는 <code>WebtBufferException</code> 객체를 생성한다.<br>
	 * 에러 코드는 32이다.<br>
	 * <br>
	 * @param msg error message
	 * @param cause causing exception
	 */
	public WebtBufferException(String msg, Throwable cause){
		this(32, msg, cause);
	}

	/**
	 * 지정한 예외 메시지, 반환값을 가지는 <code>WebtBufferException</code> 객체를 생성한다.<br>
	 * <br>
	 * @param errno error code
	 * @param msg error message
	 */
	public WebtBufferException(int errno, String msg){
		this(errno, msg, null);
	}

	/**
	 * 지정한 예외 메시지, 반환값을 가지는 <code>WebtBufferException</code> 객체를 생성한다.<br>
	 * <br>
	 * @param errno error code
	 * @param msg error message
	 * @param cause causing exception
	 */
	public WebtBufferException(int errno, String msg, Throwable cause){
		// Every constructor ends here. cause is null when no underlying exception is given.
		super(errno, msg, cause);
	}
}
