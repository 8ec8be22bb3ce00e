/*
 * Package-level transaction exception whose constructors are protected, so only this package or
 * subclasses create it.
 */
package tmax.bea.jolt.pool;

/**
 * EntJolt 트랜잭션 관련 예외
 */
public class TransactionException extends tmax.bea.jolt.TransactionException {
    protected TransactionException(String message) {
        super(message);
    }

    protected TransactionException(String message, Exception ex) {
        super(message,ex);
    }

    protected TransactionException(int errno, Object domain, String message, Exception ex) {
        super(errno,domain,message, ex);
    }

}
