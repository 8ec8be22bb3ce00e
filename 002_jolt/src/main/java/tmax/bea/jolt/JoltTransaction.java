/*
 * Runs one global transaction on the WebtConnection of a JoltSession. The constructor begins it at
 * once, and commit or rollback ends it. Each of these turns a failure's TP error, through
 * JoltException.convert, into a TransactionException. The session passed in must be a JoltSession,
 * or the cast in the constructor fails.
 */
package tmax.bea.jolt;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtConnection;
import tmax.webt.WebtException;
import tmax.webt.WebtTXException;
import tmax.webt.WebtTransaction;
import tmax.webt.io.WebtLogger;

public class JoltTransaction extends Transaction {

    Session session;
    WebtTransaction wtrans;
    Journal logger;

    public JoltTransaction(int timeout, Session session) {
        this.session = session;

        this.logger = WebtLogger.getDefaultLogger();
        WebtConnection con = ((JoltSession)session).getWebtConnection();

		if(logger.isLoggable(500)){
			logger.debug("[JTTRAN-001] create WebtTransaction .... timeout = " + timeout);
		}

        // The transaction is bound to the session's connection and begun before the constructor
        // returns, so every new instance is already active.
        wtrans = new WebtTransaction(con);
        try{
            wtrans.begin();
        }catch(WebtTXException e){
            throw new TransactionException(JoltException.convert(e.getTPError()),
                                                null,
                                                 "begin failed", e);
        }
    }

    public Session getSession() {
        return session;
    }

    /**
     * synchronized so that commit and rollback on one instance never run at the same time.
     */
    public synchronized void commit() throws TransactionException {
        try{
            wtrans.commit();
        }catch(WebtException e){
            throw new TransactionException(JoltException.convert(e.getTPError()),
                                                null,
                                                 "commit failed", e);
        }
    }

    public synchronized void rollback() throws TransactionException {
        try{
            wtrans.rollback();
        }catch(WebtException e){
            throw new TransactionException(JoltException.convert(e.getTPError()),
                                                null,
                                                 "rollback failed", e);
        }
    }

}
