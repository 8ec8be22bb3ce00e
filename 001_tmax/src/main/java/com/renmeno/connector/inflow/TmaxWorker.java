/*
 * Runs one service request as a Work that TmaxListener submits through doWork, then reads back
 * through getResponse. It finds the MessageEndpointFactory registered under the request's service
 * name in the shared endpoint table. It creates an endpoint and wraps the request in a TmaxRecord
 * built with the FDL file name. It calls onMessage and copies the request's routing and XID header
 * fields onto the returned buffer. A missing factory or an unavailable endpoint turns the request
 * itself into a reply with type plus 2000 and flags 24. A ResourceException from the endpoint
 * gives type plus 2000 and flags 11.
 */
package com.renmeno.connector.inflow;

import com.renmeno.connector.cci.TmaxRecord;

import java.util.Hashtable;

import javax.resource.ResourceException;
import javax.resource.cci.MessageListener;
import javax.resource.cci.Record;
import javax.resource.spi.UnavailableException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.Work;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;

public class TmaxWorker implements Work {

    private WebtBuffer request;
    /**
     * Null until run assigns it on the lookup-miss, unavailable, success or ResourceException
     * path. The caller reads it only after doWork has returned.
     */
    private WebtBuffer response;
    private Hashtable  endpointManager;
    private String fdlfile;
    private Journal logger;

    public TmaxWorker(WebtBuffer request, Hashtable endpointManager, String fdlfile, Journal logger){
        this.request = request;
        this.endpointManager = endpointManager;
        this.fdlfile = fdlfile;
        this.logger = logger;
    }

    public void release() {}

    public WebtBuffer getResponse(){
        return response;
    }

    public void run() {
        WebtHeader reqHeader = request.getHeader();
        String serviceName = reqHeader.getSvciNameString();
        if(logger.isLoggable(-2147483647))
            logger.dev("in executeService before get MessageEndpointFactory");
        // The table is keyed by service name string. The value must be a MessageEndpointFactory or
        // this cast fails.
        MessageEndpointFactory factory = (MessageEndpointFactory)endpointManager.get(serviceName);

        if(factory == null){
            reqHeader.setMessageType(reqHeader.getMessageType() + 2000);
            reqHeader.setSvciFlags(24);
            response = request;
        }else{
            if(logger.isLoggable(-2147483647))
                logger.dev("in executeService before createEndPoint");

            MessageEndpoint endPoint = null;
            try {
                // Passing null supplies no XAResource to the endpoint. Any transaction comes only
                // from the execution context the listener used with doWork.
                endPoint = factory.createEndpoint(null);
            } catch (UnavailableException e) {
                e.printStackTrace();
                reqHeader.setMessageType(reqHeader.getMessageType() + 2000);
                reqHeader.setSvciFlags(24);
                response = request;
                return;
            }

            if(logger.isLoggable(-2147483647))
                logger.dev("in executeService end createEndPoint");
            TmaxRecord record = new TmaxRecord(fdlfile);
            try {
                record.setMessage(request);
                if(logger.isLoggable(-2147483647))
                    logger.dev("start send to endpoint > " + request);
                // The endpoint must implement MessageListener and return a TmaxRecord, because
                // both casts depend on it. The record's message becomes the reply body.
                Record result = ((MessageListener)endPoint).onMessage(record);
                response =  ((TmaxRecord)result).getMessage();
                response = CopyHeaderInfo(request, response, reqHeader.getMessageType() + 1000, 0);
                if(logger.isLoggable(-2147483647))
                    logger.dev("end send to endpoint");
            } catch (ResourceException e) {
                if(logger.isLoggable(700))
                    logger.log("fail onMessage ", e);
                // response may still be null if setMessage or onMessage failed. CopyHeaderInfo
                // then creates an empty control buffer so the peer still gets an error header.
                response = CopyHeaderInfo(request, response, reqHeader.getMessageType() + 2000, 11);
            } finally {
                // Released in finally so the endpoint is returned whether onMessage succeeded or
                // failed.
                endPoint.release();
            }
        }
    }

    private WebtBuffer CopyHeaderInfo(WebtBuffer request, WebtBuffer response, int msgType, int svciFlag){

        // Copies the request's magic, sequence, thread, call descriptor, XID and reserved fields
        // so the peer can match the reply to its call. The return code is forced to 0. Example: a
        // type 3 request that succeeds becomes type 1003 with flags 0.
        if(response == null) response = new WebtControlBuffer(request.getHeader().getMagic());
        response.getHeader().setSvciFlags(0);
        response.getHeader().setMessageType(msgType);
        response.getHeader().setSvciFlags(svciFlag);
        response.getHeader().setReturnCode(0);
        response.getHeader().setMagic(request.getHeader().getMagic());
        response.getHeader().setSequenceNumber(request.getHeader().getSequenceNumber());
        response.getHeader().setThri(request.getHeader().getThri());
        response.getHeader().setSvciCd(request.getHeader().getSvciCd());
        response.getHeader().setXidNclhno(request.getHeader().getXidNclhno());
        response.getHeader().setXidSeqno(request.getHeader().getXidSeqno());
        response.getHeader().setXidBqualno(request.getHeader().getXidBqualno());
        response.getHeader().setReserved(request.getHeader().getReserved());
        response.getHeader().setReserved1(request.getHeader().getReserved1());
        response.getHeader().setReserved2(request.getHeader().getReserved2());
        response.getHeader().setReserved3(request.getHeader().getReserved3());
        return response;
    }
}
