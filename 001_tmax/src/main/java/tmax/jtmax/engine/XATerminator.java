/*
 * Adapts the worker's XA calls to the external transaction manager's TMXAResource and turns each
 * exception into an int result code that callers can put in a reply header. Success gives 0 and an
 * XAException gives its errorCode.
 */
package tmax.jtmax.engine;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.transaction.TMException;
import jeus.transaction.TMXAResource;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TmaxXid;

public class XATerminator {

	/**
	 * Returned by xaPrepare when the manager throws anything other than XAException.
	 */
	private static final int XA_ROLLBACK = 1;

	private TMXAResource externalTM = TMXAResource.getTMXAResource();

	private Journal logger;

	public XATerminator(String context) {
		logger = WebtLogger.getLogger(context);
	}

	/**
	 * Returns -3 for TMException; an XAException is printed and its error code is returned.
	 */
	public int xaStart(TmaxXid xid) {
		if(logger.isLoggable(500)) {
			logger.debug("xaStart called. "+xid);
		}

		try {
			externalTM.begin(xid, 0L);
		} catch (XAException e) {
			e.printStackTrace();			
			return e.errorCode;
		} catch (TMException e) {
			if (logger.isLoggable(700)) {
				logger.log("exception when xa_start", e);
			}
			return -3;
		} 
		return 0;
	}

	public int xaEnd(TmaxXid xid) {
		if(logger.isLoggable(500)) {
			logger.debug("xaEnd called. "+xid);
		}

		try {
			externalTM.end(xid, XAResource.TMSUCCESS);
			return 0;
		} catch (XAException e) {
			if (logger.isLoggable(700)) {
				logger.log("exception when xa_end", e);
			}
			return e.errorCode;
		}
	}

	public int xaPrepare(TmaxXid xid) {
		if(logger.isLoggable(500)) {
			logger.debug("xaPrepare called. "+xid);
		}

		try {
			// Returns the manager's prepare vote directly; WorkManager treats 0 and 3 as success.
			return externalTM.prepare(xid);
		} catch (XAException e) {
			if (logger.isLoggable(700)) {
				logger.log("exception when xa_prepare", e);
			}
			return e.errorCode;
		} catch (Exception e) {
			if (logger.isLoggable(700)) {
				logger.log("exception when xa_prepare", e);
			}
			return XA_ROLLBACK;
		}
	
	}

	public int xaCommit(TmaxXid xid, boolean onephase) {
		if(logger.isLoggable(500)) {
			logger.debug("xaCommit called. "+xid);
		}

		try {
			externalTM.commit(xid, onephase);
		} catch (XAException e) {
			if (logger.isLoggable(700)) {
				logger.log("exception when xa_commit", e);
			}
			return e.errorCode;
		}
		return 0;
	}

	public int xaRollback(TmaxXid xid) {
		if(logger.isLoggable(500)) {
			logger.debug("xaRollback called. "+xid);
		}

		try {
			externalTM.rollback(xid);
			return 0;
		} catch (XAException e) {
			if (logger.isLoggable(700)) {
				logger.log("exception when xa_rollback", e);
			}
			return e.errorCode;
		}
	}

	/**
	 * Any failure is logged and yields null, which WorkManager.recover reads as nothing to report.
	 */
	public Xid[] xaRecover() {
		try {
			return externalTM.recover(0);
		} catch (XAException e) {
			if(logger.isLoggable(700)){
				logger.log("jeus recover fail ", e);										
			}
		} catch (Throwable t) {
			if (logger.isLoggable(700))
				logger.log("jeus recover fail ", t);
		}
		return null;
	}
}
