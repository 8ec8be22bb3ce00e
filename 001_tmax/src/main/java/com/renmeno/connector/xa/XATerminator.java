/*
 * Each call logs at level 500, forwards the Tmax xid to the container's XATerminator taken from
 * the BootstrapContext, and turns an XAException into its errorCode, so the caller always gets an
 * int instead of an exception. The journal is chosen by the connection's group name. Recovery asks
 * for the whole in-doubt list in a single scan.
 */
package com.renmeno.connector.xa;

import javax.resource.spi.BootstrapContext;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TmaxXid;
import tmax.webt.util.WebtConnectionID;

/**
 * Completes the transactions a Tmax peer imported into the container, through the container's
 * XATerminator. Methods return 0 or the XA code, as tmax.jtmax.engine.XATerminator does.
 */
public class XATerminator {
    /**
     * Returned by xaPrepare only when prepare fails with something other than an XAException.
     */
    private static final int XA_ROLLBACK = 1;

    private javax.resource.spi.XATerminator externalTM;
    private Journal logger;

    public XATerminator(WebtConnectionID connectionID, BootstrapContext ctx) {
        externalTM = ctx.getXATerminator();
        logger = WebtLogger.getLogger(connectionID.getGroupName());
    }

    public int xaPrepare(TmaxXid xid) {
        if (logger.isLoggable(500)) logger.debug("xaPrepare called. " + xid);
        try {
            // The container's prepare vote is passed back unchanged, for example XA_OK (0) or
            // XA_RDONLY (3).
            return externalTM.prepare(xid);
        } catch (XAException e) {
            if (logger.isLoggable(700)) logger.log("exception when xa_prepare", e);
            return e.errorCode;
        } catch (Exception e) {
            if (logger.isLoggable(700)) logger.log("exception when xa_prepare", e);
            return XA_ROLLBACK;
        }
    }

    public int xaCommit(TmaxXid xid, boolean onephase) {
        if (logger.isLoggable(500)) logger.debug("xaCommit called. " + xid);
        // Unlike prepare, only XAException is caught here, so a runtime exception from the
        // container reaches the caller.
        try {
            externalTM.commit(xid, onephase);
            return 0;
        } catch (XAException e) {
            if (logger.isLoggable(700)) logger.log("exception when xa_commit", e);
            return e.errorCode;
        }
    }

    public int xaRollback(TmaxXid xid) {
        if (logger.isLoggable(500)) logger.debug("xaRollback called. " + xid);
        try {
            externalTM.rollback(xid);
            return 0;
        } catch (XAException e) {
            if (logger.isLoggable(700)) logger.log("exception when xa_rollback", e);
            return e.errorCode;
        }
    }

    /**
     * Null on any failure, which the listener reads as nothing to recover.
     */
    public Xid[] xaRecover() {
        try {
            // Both flags together open and close the scan in one call, so every in-doubt xid comes
            // back at once.
            return externalTM.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
        } catch (Throwable t) {
            if (logger.isLoggable(700)) logger.log("recover fail ", t);
        }
        return null;
    }
}
