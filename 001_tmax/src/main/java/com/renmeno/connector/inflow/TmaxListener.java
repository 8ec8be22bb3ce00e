/*
 * Serves one accepted socket for its whole life. run reads a WebtBuffer, passes it to service by
 * message type, and writes any reply. Service calls run as TmaxWorker Works through the
 * WorkManager, optionally inside the transaction named by the header XID. Prepare, commit and
 * rollback go to a per-connection XATerminator. Recovery sends in-doubt XIDs back to the peer and
 * applies the decisions that come back. Successful replies carry the request type plus 1000 and
 * failures the request type plus 2000. Any throwable in the loop closes the socket and ends run.
 */
package com.renmeno.connector.inflow;

import com.renmeno.connector.xa.XATerminator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkException;
import javax.transaction.xa.Xid;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceFailException;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtInputStream;
import tmax.webt.io.WebtOutputStream;
import tmax.webt.jeus.TmaxXid;
import tmax.webt.util.WebtConnectionID;

public class TmaxListener implements Work {

    private SocketChannel       socket;
    private BootstrapContext    ctx;
    private XATerminator        xaResource;
    private WebtOutputStream    output;
    private WebtConnectionID    connectionID;
    /**
     * run sets this before the loop, and the loop repeats while it stays true.
     */
    private boolean             running;
    private Hashtable           endpointManager;
    private String              fdlfile;
    private Journal             logger;

    public TmaxListener(WebtConnectionID connectionID, SocketChannel socket, Hashtable endPointManager, BootstrapContext ctx, String fdlfile, Journal logger) {
        this.socket = socket;
        this.ctx = ctx;
        this.connectionID = connectionID;
        // One XATerminator per connection, built with this connection's ID. All prepare, commit,
        // rollback and recover calls for this socket go through it.
        this.xaResource = new XATerminator(connectionID, ctx);
        this.endpointManager = endPointManager;
        this.fdlfile = fdlfile;
        setLogger(logger);
    }

    private void setLogger(Journal logger) {
        this.logger = logger;
    }

    public void release() {}

    public void run() {
        WebtInputStream input = null;
        running = true;
        input = new WebtInputStream(connectionID, socket);
        // Kept in a field because sendResult writes through it, including from processRecover. run
        // must therefore set it before any reply or recovery message is sent.
        output = new WebtOutputStream(connectionID, socket);
        do{
            WebtBuffer reply = null;
            WebtBuffer request = null;

            try{
                request = input.readBuffer();
                reply = execute(request);
                // A null reply means the message needs no answer (the recovery types). continue
                // still checks running before the next read.
                if(reply == null) continue;
                sendResult(reply);
            }catch(Throwable t){
                t.printStackTrace();
                stop();
                return;
            }
        }while(running);
    }

    private WebtBuffer execute(WebtBuffer request){
        WebtHeader reqHeader = null;

        reqHeader = request.getHeader();
        try{
            WebtBuffer reply = service(request);
            if(reply!=null && logger.isLoggable(500))
                logger.debug("[Executable/execute] reply : "+reply.toString());
            return reply;
        } catch (WebtIOException we) {
            // Rethrown so I/O failures reach run and close the connection, instead of being turned
            // into an error reply like other WebtExceptions.
            throw we;
        } catch (WebtException we) {
            if(logger.isLoggable(700))
                logger.log("service failed", we);
            // Finds an SQL vendor code to report as the reply's return code. It looks at the root
            // cause, at an SQLException wrapped by an EJBException, and at one nested as
            // RemoteException, then EJBException, then SQLException. Otherwise it stays 0.
            // Example: a root SQLException with error code 942 gives return code 942.
            int urcode = 0;
            Throwable rootCause = we.getRootCause();

            if(rootCause instanceof SQLException){
                urcode = ((SQLException)rootCause).getErrorCode();
            }else if (rootCause instanceof EJBException){
                Exception e = ((EJBException)rootCause).getCausedByException();
                if(e instanceof SQLException)
                    urcode = ((SQLException)e).getErrorCode();
            }else if(rootCause instanceof RemoteException){
                Throwable cause = ((RemoteException)rootCause).getCause();
                if(cause instanceof EJBException){
                    Throwable serviceCause = cause.getCause();
                    if(serviceCause instanceof SQLException)
                        urcode = ((SQLException)serviceCause).getErrorCode();
                    // A service failure carried inside the remote exception has its own reply
                    // buffer, so the reply is built from it with flags 11 instead of an empty
                    // control buffer.
                    if(serviceCause instanceof WebtServiceFailException)
                        return returnErrorResult(request, 11, (WebtServiceFailException)serviceCause);
                }
            }

            return returnErrorResult(request, we.getTPError(), urcode);
        }
    }

    private WebtBuffer returnErrorResult(WebtBuffer request, int tperror, WebtServiceFailException e){
        // Uses the exception's buffer as the reply body. The header fields the peer matches on are
        // overwritten from the request: type plus 2000 (request 3 becomes 2003), sequence number,
        // service name and the three XID parts.
        WebtBuffer response = e.getReceiveBuffer();
        WebtHeader resHeader = response.getHeader();
        resHeader.setMessageType(request.getHeader().getMessageType() + 2000);
        resHeader.setSvciFlags(tperror);
        resHeader.setReturnCode(e.getUrcode());
        resHeader.setSequenceNumber(request.getHeader().getSequenceNumber());
        resHeader.setSvciName(request.getHeader().getSvciName());
        resHeader.setXidNclhno(request.getHeader().getXidNclhno());
        resHeader.setXidSeqno(request.getHeader().getXidSeqno());
        resHeader.setXidBqualno(request.getHeader().getXidBqualno());

        return response;
    }

    private WebtBuffer service(WebtBuffer request) {
        WebtHeader reqHeader = null;
        reqHeader = request.getHeader();

        int msgtype = reqHeader.getMessageType();
        int flags =  reqHeader.getSvciFlags();
        int xid1 = reqHeader.getXidNclhno();
        int xid2 = reqHeader.getXidSeqno();
        int xid3 = reqHeader.getXidBqualno();
        // The XID is built from the three header values. It serves both as the transaction context
        // for services and as the target of XA calls.
        TmaxXid xid = new TmaxXid(xid1, xid2, xid3);

        if(logger.isLoggable(500))
            logger.debug("[Executable/service] request msgType : "+msgtype);

        int xaResult;
        switch(msgtype){
        case 3:
        case 4:
            // The service runs inside the XID's transaction only when both flag bits are set.
            // Otherwise it runs with no transaction context.
            if((flags & 0x2000000) !=0 && (flags & 0x8000000) !=0)
                return executeService(request, xid);
            else{
                if(logger.isLoggable(500))
                    logger.debug("start executeService");
                return executeService(request);
            }
        case 112:
            // Each XA case returns a control reply from returnXAResult. Types 114 and 115 both
            // roll back. Type 113 commits with onePhase false and type 116 with true.
            xaResult = xaResource.xaPrepare(xid);
            return returnXAResult(reqHeader, xaResult);
        case 113:
            xaResult = xaResource.xaCommit(xid, false);
            return returnXAResult(reqHeader, xaResult);
        case 114:
        case 115:
            xaResult = xaResource.xaRollback(xid);
            return returnXAResult(reqHeader, xaResult);
        case 116:
            xaResult = xaResource.xaCommit(xid, true);
            return returnXAResult(reqHeader, xaResult);
        case 174:
            // recover sends its own messages through sendResult, so nothing more is returned here.
            recover();
            return null;
        case 1173:
            xaRecoverReply(request);
            return null;
        case 2173:
            if(logger.isLoggable(700))
                logger.log("recover reply fail. when next msg call, will try recover");
            return null;
            default:
                // This exception is caught in execute and becomes an error reply with code 10, so
                // an unknown type does not close the connection.
                throw new WebtException(10, " invalid msg type : " +msgtype);

        }
    }

    private WebtBuffer executeService(WebtBuffer request, TmaxXid xid) {
        // Importing the XID through the ExecutionContext makes the worker run inside that
        // transaction. doWork blocks until the worker finishes, with a 60 ms start timeout, so
        // getResponse below reads a completed result.
        ExecutionContext ectx = new ExecutionContext();
        ectx.setXid(xid);

        TmaxWorker worker = new TmaxWorker(request, endpointManager, fdlfile, logger);
        try {
            ctx.getWorkManager().doWork(worker, 60, ectx, null);
        } catch (WorkException e) {
            if(logger.isLoggable(700))
                logger.log("fail do work" , e);
            // The request buffer itself becomes the error reply: type plus 2000 and flags 11, with
            // the body unchanged.
            request.getHeader().setMessageType(request.getHeader().getMessageType() + 2000);
            request.getHeader().setSvciFlags(11);
            return request;
        }

        WebtBuffer result = worker.getResponse();
        return result;
    }

    private void xaRecoverReply(WebtBuffer request){
        // An empty body carries no decisions, so there is nothing to apply.
        if(request.getBytes().length <= 0) return;

        ByteArrayInputStream in = new ByteArrayInputStream(request.getBytes());
        DataInputStream ins = new DataInputStream(in);
        int decision;
        try {
            // each entry: decision, serialized xid, trailing int
            while(true){
                // Stops once fewer than 4 bytes remain, meaning there is no further decision int.
                // An entry cut short after its decision throws an IOException, which is logged and
                // ends processing.
                if(ins.available() < 4) break;
                decision = ins.readInt();
                TmaxXid xid = new TmaxXid(0,0,0);
                xid.deserialize(ins);
                // The trailing int is read and discarded. processRecover writes 0 in this
                // position.
                ins.readInt();

                // Types 113 and 116 both commit with onePhase false, and 114 and 115 roll back.
                // Any other decision is only logged, which leaves that branch unresolved.
                switch(decision){
                case 113:
                case 116:
                    xaResource.xaCommit(xid, false);
                    break;
                case 114:
                case 115:
                    xaResource.xaRollback(xid);
                    break;
                    default:
                        if(logger.isLoggable(700))
                            logger.log("Unkown xa decision [" + xid.toString()+":"+decision+"]");
                        break;
                }
            }
        } catch (IOException e) {
            if(logger.isLoggable(700))
                logger.log("xa recover reply error", e);
        }
    }


    private WebtBuffer executeService(WebtBuffer request) throws WebtException {

        ExecutionContext ectx = new ExecutionContext();

        TmaxWorker worker = new TmaxWorker(request, endpointManager, fdlfile, logger);
        try {
            // Runs without an execution context, so the service has no imported transaction.
            // doWork still blocks until the worker finishes.
            ctx.getWorkManager().doWork(worker);
        } catch (WorkException e) {
            e.printStackTrace();
            request.getHeader().setMessageType(request.getHeader().getMessageType() + 2000);
            request.getHeader().setSvciFlags(11);
            return request;
        }

        WebtBuffer result = worker.getResponse();
        return result;
    }

    private WebtBuffer returnXAResult(WebtHeader reqHeader, int xaResult){
        WebtBuffer reply = new WebtControlBuffer(reqHeader);
        WebtHeader header = reply.getHeader();

        // Example: a type 112 request with result 0 gives reply type 1112 and flags 0. With result
        // -3 it gives 2112 and flags 11. The return code is always the XA result.
        if(xaResult == 0 || xaResult == 3){ //XA_OK, XA_RDONLY
            header.setMessageType(header.getMessageType()+1000);
            header.setSvciFlags(0);
            header.setReturnCode(xaResult);
        }else{
            header.setMessageType(header.getMessageType()+2000);
            header.setSvciFlags(11);
            header.setReturnCode(xaResult);
        }
        return reply;
    }

    private WebtBuffer returnErrorResult(WebtBuffer request, int tperrno, int urcode){
        // The error reply has no body (length 0). Only the header carries the TP error in the
        // flags and the SQL code in the return code.
        WebtBuffer response = new WebtControlBuffer(request.getHeader());
        WebtHeader resHeader = response.getHeader();
        resHeader.setMessageType(resHeader.getMessageType() + 2000);
        resHeader.setSvciFlags(tperrno);
        resHeader.setReturnCode(urcode);
        resHeader.setSvciLen(0);
        return response;
    }

    private void sendResult(WebtBuffer response) throws WebtException {
        WebtHeader resHeader = null;
        resHeader  = response.getHeader();
        if(logger.isLoggable(500))
            logger.debug("[Executable/sendResult] "+resHeader.toString());
        output.writeBuffer(response);
        if(logger.isLoggable(500)){
            int xid1, xid2, xid3;
            xid1 = resHeader.getXidNclhno();
            xid2 = resHeader.getXidSeqno();
            xid3 = resHeader.getXidBqualno();
            logger.debug("[Executable/sendResult] (" + response.getServiceName() + ") end. XID = "+xid1+":"+xid2+":"+xid3);
        }
    }

    public void recover(){
        // A null result sends nothing. An empty array gives an empty table, so processRecover also
        // sends nothing.
        Xid[] xids = xaResource.xaRecover();
        if(xids == null) return;
        Hashtable tmaxXid =  getTmaxXID(xids);
        processRecover(tmaxXid);
    }

    // groups recovered xids by format id; only 4-byte gtrid/bqual xids are kept
    private Hashtable getTmaxXID(Xid[] xids){
        Hashtable tmaxXid = new Hashtable();
        for(int i = 0; i < xids.length; i++){
            if(logger.isLoggable(-2147483647))
                logger.dev("recover xid["+i+"]"+xids[i]);
            Integer format = new Integer(xids[i].getFormatId());
            byte[] gtid = xids[i].getGlobalTransactionId();
            byte[] bqno = xids[i].getBranchQualifier();
            if(gtid.length != 4 || bqno.length !=4) continue;
            // The branch value is decoded from the two 4-byte identifiers, so one TmaxXid maps to
            // one recovered Xid.
            TmaxXid tXid = new TmaxXid(xids[i].getFormatId(), parseInt(gtid), parseInt(bqno));
            Vector nclhnoGroup = (Vector)tmaxXid.get(format);
            if(nclhnoGroup == null){
                nclhnoGroup = new Vector();
                tmaxXid.put(format, nclhnoGroup);
            }
            nclhnoGroup.add(tXid);
        }
        return tmaxXid;
    }

    // big-endian 4-byte integer
    private int parseInt(byte[] src){
        // The & 0xFF masks stop sign extension, so byte 0xFF counts as 255 rather than -1.
        // Example: bytes 00 00 01 02 give 258.
        return ((src[0] & 0xFF)<<24)+
        ((src[1] & 0xFF)<<16)+
        ((src[2] & 0xFF)<<8)+
        (src[3] & 0xFF);
    }

    private void processRecover(Hashtable tmaxXid){
        Enumeration e = tmaxXid.keys();
        while(e.hasMoreElements()){
            Vector xidGroup = (Vector)tmaxXid.get(e.nextElement());
            // Sends one message per format-id group. Every XID in a group shares the format ID
            // that is set into etc. The return code holds the entry count and the body holds
            // entries in the layout that xaRecoverReply parses.
            WebtControlBuffer msg = new WebtControlBuffer(173);

            msg.getHeader().setMagic(-1875566462);
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(value);
            int i = 0;
            while(i < xidGroup.size()){
                TmaxXid xid = (TmaxXid)xidGroup.get(i);
                msg.getHeader().setEtc(xid.getFormatId());
                try {
                    out.writeInt(xid.getDecision());
                    xid.serialize(out);
                    out.writeInt(0);
                    i++;
                } catch (IOException ioe) {
                    if(logger.isLoggable(-2147483647))
                        logger.log("write recover msg", ioe);
                    // A write failure abandons the whole recovery, including any groups not yet
                    // sent.
                    return;
                }
            }
            msg.getHeader().setReturnCode(xidGroup.size());
            msg.setBytes(value.toByteArray());
            sendResult(msg);
        }
    }

    /**
     * Called from run after any failure and from TmaxAcceptor.stop. It only closes the socket.
     */
    public void stop(){
        try {
            socket.close();
        } catch (IOException e) {
            if(logger.isLoggable(700))
                logger.log("fail stop", e);
        }
    }
}
