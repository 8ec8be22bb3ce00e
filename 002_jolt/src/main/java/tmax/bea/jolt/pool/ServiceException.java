package tmax.bea.jolt.pool;

/**
 * EntJolt 서비스 호출 예외 (업무에러 외)
 */
public class ServiceException extends tmax.bea.jolt.ServiceException {
    protected ServiceException(String message, Exception ex) {
        super(message,ex);
    }
}
