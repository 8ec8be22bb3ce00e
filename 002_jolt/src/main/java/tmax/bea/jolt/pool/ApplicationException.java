package tmax.bea.jolt.pool;

import tmax.webt.WebtServiceException;

/**
 * EntJolt 서비스 호출시 업무에러 발생시 던지는 예외
 */
public class ApplicationException extends RuntimeException {
	private int applicationCode;
	private Result result;

	/**
	 * 서비스 호출결과를 이용하여 <code>ApplicationException</code> 객체 생성
	 * @param data 서비스 호출결과
	 * @param exception 예외 
	 */
	public ApplicationException(Result data, Exception exception) {
		super(exception);
		this.result = data;
		// Only a WebtServiceException carries a urcode; for any other cause the application code
		// stays 0.
		if(exception instanceof WebtServiceException)
			this.applicationCode = ((WebtServiceException)exception).getUrcode();
	}

	/**
	 * 서비스 호출결과를 반환한다 
	 * @return 서비스 호출결과
	 */
	public Result getResult() {
		return result;
	}
	
	/**
	 * 업무에러 코드를 반환한다
	 * @return application code
	 */
	public int getApplicationCode() {
		return applicationCode;
	}
}
