/*
 * Forwards XA calls for a context to the transaction manager resource from
 * TMXAResource.getTMXAResource and reports each outcome as an XA integer code rather than an
 * exception. Each method logs the call, delegates, and on failure returns the XAException error
 * code, or a fixed code for any other exception.
 */
package tmax.jtmax.engine;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.transaction.TMXAResource;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;

public class JTmaxXATerminator {
    /**
     * Returned by xaPrepare when a non-XA exception occurs; the other methods use XAER_RMERR
     * instead.
     */
    private static final int XA_ROLLBACK = 1;

    private XAResource externalTM;
    private Journal logger;

    public JTmaxXATerminator(String context){
        this.externalTM = TMXAResource.getTMXAResource();
        this.logger = WebtLogger.getLogger(context);
    }

    public int xaStart(Xid xid){
        if (logger.isLoggable(500)) logger.debug("xaStart called. "+xid);
        try{
            // A TMXAResource is started through begin with zero as the second argument; any other
            // XAResource goes through the standard start with TMNOFLAGS.
            if(externalTM instanceof TMXAResource){
                ((TMXAResource)externalTM).begin(xid, 0L);
            } else {
                externalTM.start (xid, XAResource.TMNOFLAGS);
            }
            return XAResource.XA_OK;
        }catch(Exception e){
            if (logger.isLoggable(700)) logger.log("exception when xa_start", e);
            if(e instanceof XAException){
                return ((XAException)e).errorCode;
            }
            return XAException.XAER_RMERR;
        }
    }

    public int xaPrepare(Xid xid){
          if (logger.isLoggable(500)) logger.debug("xaPrepare called. "+xid);
          try{
              // Returns the resource's prepare vote unchanged, such as XA_OK or XA_RDONLY.
              return externalTM.prepare (xid);
          }catch(XAException e){
              if (logger.isLoggable(700)) logger.log("exception when xa_prepare ["+e.errorCode+"]", e);
              return e.errorCode;
          }catch(Exception e){
              if (logger.isLoggable(700)) logger.log("exception when xa_prepare", e);
              return XA_ROLLBACK;
          }
    }

    public int xaCommit(Xid xid, boolean onephase){
        if (logger.isLoggable(500)) logger.debug("new xaCommit called. "+xid+"["+onephase+"]");

        try{
            // onephase is passed through unchanged; commit returns nothing, so success is reported
            // as XA_OK.
            externalTM.commit(xid, onephase);
            return XAResource.XA_OK;
        }catch(XAException e){
            if (logger.isLoggable(700)) logger.log("exception when xa_commit ["+e.errorCode+"]", e);
            return e.errorCode;
        }catch(Exception e){
            if (logger.isLoggable(700)) logger.log("exception when xa_commit", e);
            return XAException.XAER_RMERR;
        }
    }

    public int xaRollback(Xid xid){
        if (logger.isLoggable(500)) logger.debug("xaRollback called. "+xid);
        try{
            externalTM.rollback(xid);
            return XAResource.XA_OK;
        }catch(Exception e){
           if (logger.isLoggable(700)) logger.log("exception when xa_rollback", e);
           if(e instanceof XAException){
               return ((XAException)e).errorCode;
           }
           return XAException.XAER_RMERR;
        }
    }

    public int xaEnd(Xid xid){
        if (logger.isLoggable(500)) logger.debug("xaEnd called. "+xid);

        try{
            // Ends the branch with TMSUCCESS in every case; no suspend or failure flag is offered.
            externalTM.end(xid, XAResource.TMSUCCESS);
            return XAResource.XA_OK;
        }catch(Exception e){
            if (logger.isLoggable(700)) logger.log("exception when xa_end", e);
            if(e instanceof XAException){
               return ((XAException)e).errorCode;
            }
            return XAException.XAER_RMERR;
        }
    }
}
