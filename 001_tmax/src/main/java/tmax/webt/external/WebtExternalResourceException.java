package tmax.webt.external;

import tmax.webt.WebtException;

/**
 * WebtExternalResourceException 클래스. WEB/T 외부 자원(MBeanServer 등) 처리 중 발생한 오류를
 * 예외 처리하기 위해 만들어진 클래스
 */
public class WebtExternalResourceException extends WebtException {

    public WebtExternalResourceException(String msg, Throwable t) {
        super(32, msg, t);
    }

}
