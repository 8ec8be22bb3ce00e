package tmax.bea.jolt.pool;

/**
 * Entjolt 트랜잭션 객체
 */

public class Transaction {
    /**
     * Base commit and rollback return 0; JoltTransaction overrides both and closes its connection.
     */
    public Transaction(){
    }
    
    /**
     * 트랜잭션 커밋
     * @return 상태 값
     * @exception TransactionException 커밋 실패시
     */
    public int commit()
        throws TransactionException{
    	return 0;
    }

    /**
     * 트랜잭션 롤백
     * @return 상태 값
     * @exception TransactionException 롤백 실패시
     */
    public int rollback()
        throws TransactionException{
    	return 0;
    }
}
