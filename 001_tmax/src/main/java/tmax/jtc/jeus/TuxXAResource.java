/*
 * Acts as the XAResource for one Tuxedo remote domain: it maps each external Xid to a TuxedoXid
 * through XidMapper and drives prepare, commit and rollback by sending protocol opcodes over a
 * connection taken from the domain. start must run first for a transaction so that the mapping
 * exists and is handed to the domain; prepare, commit and rollback then resolve the same TuxedoXid
 * again and read or set its decision value. Commit and rollback either wait for the reply and then
 * call completeXA, or send only and hand the reply to a receiver built around the given listener.
 * The txid field holds the id mapped by the last start until completeXA clears it.
 */
package tmax.jtc.jeus;

import java.io.IOException;

import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import tmax.common.util.logging.Journal;
import tmax.jtc.TuxAsyncMsgListener;
import tmax.jtc.TuxCommitReciver;
import tmax.jtc.TuxPrepareReciver;
import tmax.jtc.TuxRollbackReciver;
import tmax.jtc.TuxService;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCallDescripter;
import tmax.jtc.io.TuxInnerConnection;
import tmax.jtc.xidmanager.XidMapper;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;

public class TuxXAResource implements XAResource {
    private TuxedoRemoteDomain domain;
    /**
     * Transaction timeout in milliseconds; getTransactionTimeout divides it back to seconds, so a
     * domain default of 30 is held as 30000 and reported as 30.
     */
    private long timeout;
    /**
     * TuxedoXid mapped by the most recent start; completeXA resets it to null and getEnlistedXid
     * exposes it.
     */
    private TuxedoXid txid;
    /**
     * Set by end from the TMSUSPEND flag.
     */
    private boolean suspended;
    private Journal logger = WebtLogger.getDefaultLogger();

    static {
        try {
            // Prepares the shared XidMapper once per class load; an IOException from it is
            // discarded, so class loading carries on.
            XidMapper.init();
        } catch (IOException e) {}
    }

    public TuxXAResource(TuxedoRemoteDomain domain) {
        this.domain = domain;
        timeout = domain.getDefaultTxTimeout() * 1000;
    }

    public void start(Xid xid, int flag) throws XAException {
        if (logger.isLoggable(500)) { logger.debug(MessageUtil.getText(domain.getDomainName(), 8000, xid, Integer.toHexString(flag))); }

        suspended  &= (flag & XAResource.TMRESUME) != 0;

        ExternalXid exid = new ExternalXid(xid);
        // The mapper is given the domain's hash code along with the external Xid, and the
        // TuxedoXid it returns is what the later calls for this transaction look up again.
        txid = XidMapper.acquireTuxedoXid(exid, domain.hashCode());

        if (logger.isLoggable(500)) { logger.debug(MessageUtil.getText(domain.getDomainName(), 8001, exid, txid)); }

        // This is the only call in this class that registers an id pair with the domain.
        domain.registerXid(txid, exid);
    }

    public void end(Xid xid, int flag) throws XAException {
        if (logger.isLoggable(500)) { logger.debug(MessageUtil.getText(domain.getDomainName(), 8004, xid, Integer.toHexString(flag))); }

        // end sends nothing to the remote domain; it only records whether the branch was
        // suspended.
        suspended = (flag & XAResource.TMSUSPEND) != 0;
    }

    public int prepare(Xid xid) throws XAException {
        return prepare(xid, null);
    }

    public int prepare(Xid xid, TuxAsyncMsgListener listener) throws XAException {
        if (logger.isLoggable(500)) { logger.debug(MessageUtil.getText(domain.getDomainName(), 8007, xid)); }

        ExternalXid exid = null;
        TuxedoXid txid = null;
        // A TuxedoXid is taken as the internal id itself and its external Xid is looked up as a
        // recovered one; any other Xid is wrapped and mapped to the internal id. commit and
        // rollback resolve ids the same way.
        if (xid instanceof TuxedoXid) {
            txid = ((TuxedoXid)xid);
            exid = XidMapper.getRecoveredXid(txid);
        } else {
            exid = new ExternalXid(xid);
            txid = XidMapper.getTuxedoXid(exid);
        }

        // The decision already on the TuxedoXid is checked first: 9 returns XA_OK with nothing
        // sent, 12 raises XA_RBINTEGRITY, and any other value falls through.
        switch (txid.getDecision()) {
        case 9:
            return XA_OK;
        case 12:
            throw new XAException(XAException.XA_RBINTEGRITY);
        }

        // The domain's own decision for the id is checked next with the same two outcomes, still
        // before anything is sent.
        int desc = domain.getDescision(txid);
        switch (desc) {
        case 9:
            return XA_OK;
        case 12:
            throw new XAException(XAException.XA_RBINTEGRITY);
        }

        // The decision is set to 9 before sending, so a repeated prepare returns XA_OK without
        // resending; a send that fails puts the earlier decision back, so a retry sends again.
        int decision = txid.getDecision();
        txid.setDecision(9);
        try {
            if (listener == null) {
                sendProtocol(txid, 7, 8);
            } else {
                sendOnly(txid, 7, new TuxPrepareReciver(listener));
            }
        } catch (XAException e) {
            txid.setDecision(decision);
            throw e;
        }

        if (logger.isLoggable(500)) { logger.debug("[TuxXAResource/prepare] prepared : " + txid); }

        domain.incrementPrepareCount();
        return XA_OK;
    }

    /**
     * Used only by one-phase commit: any XAException from prepare makes it roll the branch back
     * and report XA_RBROLLBACK instead of the original error code.
     */
    private int preapareOnePhase(Xid xid) throws XAException {
        try {
            return prepare(xid);
        } catch (XAException ex) {
            if (logger.isLoggable(700)) { logger.log(MessageUtil.getText(domain.getDomainName(), 8020), ex); }
            rollback(xid);
            throw new XAException(XAException.XA_RBROLLBACK);
        }
    }

    public void commit(Xid xid, boolean onephase) throws XAException {
        commit(xid, onephase, null);
    }

    public void commit(Xid xid, boolean onephase, TuxAsyncMsgListener listener) throws XAException {
        if (logger.isLoggable(500)) { logger.debug(MessageUtil.getText(domain.getDomainName(), 8010, xid, (onephase ? " 1PC" : " 2PC"))); }

        ExternalXid exid = null;
        TuxedoXid txid = null;
        if (xid instanceof TuxedoXid) {
            txid = ((TuxedoXid) xid);
            exid = XidMapper.getRecoveredXid(txid);
        } else {
            exid = new ExternalXid(xid);
            txid = XidMapper.getTuxedoXid(exid);
        }

        // Decision 10 makes commit return at once with nothing sent; decision 12 rolls the branch
        // back and then raises XA_HEURRB.
        switch (txid.getDecision()) {
        case 10:
            return;
        case 12:
            rollback(xid);
            throw new XAException(XAException.XA_HEURRB);
        }

        // For one-phase commit the prepare step runs here first; a failed prepare leaves commit
        // through the XA_RBROLLBACK thrown by preapareOnePhase, and only an XA_RDONLY result ends
        // commit early.
        if (onephase) {
            int result = preapareOnePhase(xid);
            // Read Only Call
            if (result == XAResource.XA_RDONLY) {
                return;
            }
        }

        // The decision is set to 9 before the commit opcode goes out; completeXA replaces it with
        // 10 once a synchronous reply has been received.
        txid.setDecision(9);

        if (listener == null) {
            sendProtocol(txid, 9, 10);
            // completeXA runs only after the reply has been received; if sendProtocol throws
            // XAER_RMFAIL the mapping and the enlisted txid stay in place and the commit count is
            // not incremented.
            completeXA(txid, exid, true);
        } else {
            // With a listener only the request is sent; the receiver gets the listener, both ids
            // and this resource, and completeXA is not called here.
            sendOnly(txid, 9, new TuxCommitReciver(listener, txid, exid, this));
        }

        domain.incrementCommitCount();
    }

    public void rollback(Xid xid) throws XAException {
        rollback(xid, null);
    }

    public void rollback(Xid xid, TuxAsyncMsgListener listener) throws XAException {
        if (logger.isLoggable(500)) { logger.debug(MessageUtil.getText(domain.getDomainName(), 8013, xid)); }

        ExternalXid exid = null;
        TuxedoXid txid = null;
        if (xid instanceof TuxedoXid) {
            txid = ((TuxedoXid) xid);
            exid = XidMapper.getRecoveredXid(txid);
        } else {
            exid = new ExternalXid(xid);
            txid = XidMapper.getTuxedoXid(exid);
        }

        // Rollback sets decision 12 whatever was recorded before; it does not check the current
        // decision first.
        txid.setDecision(12);

        if (listener == null) {
        	sendProtocol(txid, 12, 10);
        	if (logger.isLoggable(500)) { logger.debug(MessageUtil.getText(domain.getDomainName(), 8014)); }
        	completeXA(txid, exid, false);
        } else {
        	sendOnly(txid, 12, new TuxRollbackReciver(listener, txid, exid, this));
        }

        domain.incrementRollbackCount();
    }

    public void forget(Xid xid) throws XAException {
        if (logger.isLoggable(500)) { logger.debug("[TuxXAResource/end] forget : "+txid); }
    }

    public Xid[] recover(int flag) throws XAException {
        if (logger.isLoggable(500)) { logger.debug(MessageUtil.getText(domain.getDomainName(), 8016, Integer.toHexString(flag))); }

        // The flag is only logged; the result is whatever XidMapper.getExternalXidList returns.
        Xid[] result = XidMapper.getExternalXidList();
        if (logger.isLoggable(-2147483647)) {
            logger.dev("recover xid[] size : " + result.length);
            for (int i = 0; i < result.length; i++) {
              logger.dev("xid[" + i + "]::" +result[i].toString());
            }
        }
        return result;
    }

    public int getTransactionTimeout() throws XAException {
        return (int) (timeout / 1000);
    }

    public boolean isSameRM(XAResource resource) throws XAException {
        if (!(resource instanceof TuxXAResource))
            return false;
        TuxXAResource another = (TuxXAResource) resource;
        // Two resources count as the same resource manager only when both are TuxXAResource
        // instances whose domains are equal.
        return domain.equals(another.domain);
    }

    public boolean setTransactionTimeout(int timeout) throws XAException {
        this.timeout = timeout * 1000;
        return true;
    }

    public TuxedoXid getEnlistedXid() {
        return txid;
    }

    /**
     * Sends the opcode, then hands the call descriptor and the expected reply code to recvXAResult
     * before returning; any WebtException on the way becomes XAER_RMFAIL.
     */
    private void sendProtocol(TuxedoXid jxid, int opcode, int expected) throws XAException {
        try {
            TuxInnerConnection connection = acquireConnection();
            TuxCallDescripter call = connection.sendXAProtocol(jxid, opcode);
            connection.recvXAResult(call, expected);
        } catch (WebtException ex) {
            throw new XAException(XAException.XAER_RMFAIL);
        }
    }

    /**
     * Sends the opcode without waiting, and the given listener takes the reply. Protected, so
     * subclasses can call it.
     */
    protected void sendOnly(TuxedoXid jxid, int opcode, TuxAsyncMsgListener listener) throws XAException {
        try {
            TuxInnerConnection connection = acquireConnection();
            connection.sendXAProtocol(jxid, opcode, listener);
        } catch (WebtException ex) {
            throw new XAException(XAException.XAER_RMFAIL);
        }
    }

    private TuxInnerConnection acquireConnection() throws XAException {
        try {
            // The wait passed to the domain is its default transaction timeout in milliseconds,
            // not the value set through setTransactionTimeout; any exception is logged and becomes
            // XAER_RMFAIL.
            return domain.acquireConnection(domain.getDefaultTxTimeout() * 1000);
        } catch (Exception e) {
            if (logger.isLoggable(700)) { logger.log(MessageUtil.getText(domain.getDomainName(), 8506), e); }
            throw new XAException(XAException.XAER_RMFAIL);
        }
    }

    /**
     * Standalone example run: looks up UserTransaction through JNDI, calls one service inside the
     * transaction and commits; any Throwable prints its trace and rolls back.
     */
    public static void main(String[] args) throws Exception {
        InitialContext ctx = new InitialContext();
        UserTransaction ut = (UserTransaction) ctx.lookup("java:comp/UserTransaction");

        try {
            ut.begin();
            TuxService service = new TuxService("SAMPLE_DOM1", "IZ000001S");
            TuxBuffer sndbuf = service.createStringBuffer();
            TuxBuffer rcvbuf = service.tpcall(sndbuf);
            System.out.println(rcvbuf.getString());
            ut.commit();
        } catch (Throwable e) {
            e.printStackTrace();
            System.out.println("error Occurred");
            ut.rollback();
        } finally {
            // Rolls back once more only if the status is still STATUS_ACTIVE when the block
            // finishes.
            if (ut.getStatus() == Status.STATUS_ACTIVE) {
                ut.rollback();
            }
        }
    }

    /**
     * Finishes a branch on this side: sets decision 10, so a later commit of the same id returns
     * without sending, tells the domain, drops the external link in XidMapper and clears the
     * enlisted txid.
     */
    public void completeXA(TuxedoXid txid, ExternalXid exid, boolean isCommit) {
        txid.setDecision(10);
        domain.completed(txid);

        if (isCommit) {
            if (logger.isLoggable(500)) { logger.debug(MessageUtil.getText(domain.getDomainName(), 8011)); }
        } else {
            if (logger.isLoggable(500)) { logger.debug("[TuxXAResource/rollback] rolledback : " + txid); }
        }

        // The link is removed only when an external Xid is given.
        if (exid != null) {
            XidMapper.removeLink(exid);
        }

        this.txid = null;
    }
}
