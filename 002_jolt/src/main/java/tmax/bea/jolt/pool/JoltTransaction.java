/*
 * Runs one global transaction on a single Webt connection that it takes over: the constructor sets
 * the timeout and begins, then commit or rollback ends the transaction and closes the connection
 * whether or not it succeeds. SessionPool reads the connection back through getConnection so
 * service calls join the transaction.
 */
package tmax.bea.jolt.pool;

import tmax.webt.WebtConnection;
import tmax.webt.WebtException;
import tmax.webt.WebtTXException;
import tmax.webt.WebtTransaction;

/**
 * EntJolt Transaction 객체
 *
 */
class JoltTransaction extends Transaction {
    private WebtConnection conn;
    private int timeout;
	WebtTransaction tran;

    public JoltTransaction(WebtConnection conn, int timeout) {
        this.conn = conn;
        this.timeout = timeout;
        // The timeout goes on the connection before begin so the new transaction uses it.
        conn.setTxtimeout(timeout);
        tran = new WebtTransaction(conn);
        try{
	    	tran.begin();
        }
        catch (WebtTXException te) {
            // If begin fails the connection is closed here, because no transaction object reaches
            // the caller to close it later.
            conn.close();
            throw new TransactionException("transaction begin fail", te);
        }
        catch (WebtException we) {
            conn.close();
            throw new TransactionException("transaction begin fail", we);
        }        
    }
    
    public WebtConnection getConnection(){
    	return conn;
    }
    
    public int commit() throws TransactionException{
		int result = -1;
        try{
    		result = tran.commit();
        }
        catch (WebtException we) {
            throw new TransactionException("commit fail", we);
        }
        finally{
        	// Closing in finally makes each transaction single-use: after commit or rollback, its
        	// connection is gone.
        	conn.close();
        }
    	return result;
    }
    public int rollback() throws TransactionException{
		int result = -1;
        try{
    		result = tran.rollback();
        }
        catch (WebtException we) {
            throw new TransactionException("rollback fail", we);
        }
        finally{
        	conn.close();
        }
    	return result;
    }
}
