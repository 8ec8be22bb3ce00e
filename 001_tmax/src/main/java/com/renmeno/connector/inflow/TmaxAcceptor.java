/*
 * Accepts TCP connections on one port and hands each one to its own TmaxListener, which runs as a
 * Work on the container's WorkManager. run binds a blocking ServerSocketChannel and loops on
 * accept. For each socket it builds a connection ID from this acceptor's group name and group ID,
 * records the listener, and schedules it. A completion callback removes finished listeners from
 * the shared list. stop closes the server channel, which ends the accept loop, and then stops
 * every listener still recorded.
 */
package com.renmeno.connector.inflow;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Vector;

import javax.resource.spi.BootstrapContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkAdapter;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkManager;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtIdGenerator;
import tmax.webt.util.WebtConnectionID;

public class TmaxAcceptor implements Work{

    private int                 port;
    private BootstrapContext    ctx;
    private ServerSocketChannel serverSocket;
    /**
     * Active listeners, shared between the accept loop, the WorkManager completion callbacks and
     * stop. Vector's synchronized methods let these threads touch it concurrently.
     */
    private Vector              listener;
    private Hashtable           endpointManager;
    private String              fdlfile;
    private Journal             logger;
    private String              groupName;
    private int                 groupID;

    public TmaxAcceptor(String groupName, BootstrapContext ctx, int port, Hashtable endpointManager, String fdlfile, Journal logger) {
        this.ctx = ctx;
        this.port = port;
        this.listener = new Vector();
        this.endpointManager = endpointManager;
        this.fdlfile = fdlfile;
        this.groupName = groupName;
        // Created once per acceptor. Each connection ID adds a fresh connection number to it, so
        // all connections accepted here share the same base.
        this.groupID = WebtIdGenerator.createGroupID();
        setLogger(logger);
    }

    private void setLogger(Journal logger) {
        this.logger = logger;
    }

    public void release() {}

    public void run() {
        serverSocket = null;
        try{
            serverSocket = ServerSocketChannel.open();
            // Blocking mode makes accept wait for a client. The loop below ends only when accept
            // throws, for example because stop closed the channel from another thread.
            serverSocket.configureBlocking(true);
            serverSocket.socket().bind(new InetSocketAddress(port));
        }catch(IOException e){
            if(logger.isLoggable(700))
                logger.log("fail create socket",e);
            return;
        }

        try {
            while(true){
                SocketChannel socket = serverSocket.accept();
                WebtConnectionID id = new WebtConnectionID(groupName, groupID+WebtIdGenerator.createConnectionID());
                TmaxListener listener = new TmaxListener(id, socket, endpointManager, ctx, fdlfile, logger);

                // Added before scheduling so that stop can reach a listener even while it is still
                // waiting to start.
                this.listener.add(listener);

                try {
                    // scheduleWork returns without waiting for the listener's run. The WorkAdapter
                    // removes the finished Work from the list once it completes.
                    ctx.getWorkManager().scheduleWork(listener, WorkManager.INDEFINITE, null, new WorkAdapter() {
                        public void workCompleted(WorkEvent event) {
                            TmaxAcceptor.this.listener.remove(event.getWork());
                        }
                    });
                } catch (WorkException e) {
                    if(logger.isLoggable(700))
                        logger.log("fail schedule work",e);
                    // Scheduling failed, so the listener will never run. It is dropped from the
                    // list and its socket is closed here, because nothing else would close it.
                    this.listener.remove(listener);
                    try {
                        socket.close();
                    } catch (IOException ce) {
                        if(logger.isLoggable(700))
                            logger.log("fail close socket",ce);
                    }
                }
            }
        } catch (IOException e) {
            if(logger.isLoggable(700))
                logger.log("fail schedule work",e);
            return;
        }
    }

    public void stop() {
        try {
            serverSocket.close();
            // Iterates over a snapshot because completion callbacks may remove listeners from the
            // Vector while this loop runs.
            Object[] works = listener.toArray();
            for(int i=0;i<works.length;i++){
                TmaxListener work = (TmaxListener)works[i];
                work.stop();
            }
            listener.clear();
        } catch (IOException e) {
            if(logger.isLoggable(700))
                logger.log("fail stop work", e);
        }
    }

}
