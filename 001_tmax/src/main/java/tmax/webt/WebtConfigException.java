package tmax.webt;

/**
* Webt의 사용중 발생되는 Exception이다.
* Webt Server와의 소켓 접속에 문제가 발생되거나, 
* 기타의 시스템 문제 등으로 발생되는 미들웨어 Exception이며, 
* 
* 만약, Webt 호출의 정상 처리중의 에러일 경우는 WebtServiceException을 
* 참조하여라.
* 
* @see WebtServiceException
*/
public class WebtConfigException extends RuntimeException{
	private int errorCode;
	private Throwable rootCause;
	private String errorCustomMsg;



	/**
	 * Error message 의 index 값 
	 */
	public static final int	DISCON_READ = 1;
	public static final int DISCON_WRITE = 2;
	public static final int FAIL_CMD_CREATE = 3;
	public static final int FAIL_READ_IN = 4;

	
	/**
	 * Indexed by errorCode. Slot 0 is empty, and DISCON_READ to FAIL_READ_IN map to slots 1 to 4.
	 */
	public static final String[] errorMsg = {
		"",
		"can't receive reply : read socket error",
		"can't send command : write socket error",
		"can't create command ",
		"can't read System.in "
	};


	public WebtConfigException(String errMsg){
	    errorCustomMsg = errMsg;
	    rootCause = null; 
	    errorCode = -1;
	}


	public WebtConfigException(int errorCode, Throwable rootCause){
		this.rootCause = rootCause;
		this.errorCode = errorCode;
		errorCustomMsg = null;
	}
	
	public WebtConfigException(String errMsg, Throwable rootCause){

	       this.rootCause = rootCause;
		errorCode = -1;
		errorCustomMsg = errMsg;
	}

	
	public String getMessage(){
		// A custom message takes precedence. Without one, errorCode must be 0 to 4 or the lookup
		// throws ArrayIndexOutOfBoundsException; a null errMsg with code -1 yields a null message.
		if( errorCustomMsg != null || errorCode == -1 ) return errorCustomMsg;
		else return errorMsg[ errorCode ];
	}

	public String toString(){

		String exception = super.toString();
		if(rootCause != null){
			exception += "\ncaused by\n" + rootCause;
		}

		return exception;
	}

}
