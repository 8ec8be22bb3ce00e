/*
 * Runs one socket connection to a remote domain. Outgoing buffers go through a TuxOutputStream.
 * When run on a thread, the loop reads packets from a TuxInputStream and routes each one by its
 * cd2 key, either to the dialogue table for registered conversations or to the reply queue. The
 * same routing rule picks where recv looks for a reply. cleanup shuts down the queue, the dialogue
 * table, the listener executor and the socket, and only its first call does so. failure and
 * timedout both clean up and then notify the domain in different ways.
 */
package tmax.jtc.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import tmax.common.util.logging.Journal;
import tmax.jtc.TuxAsyncMsgListener;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.io.queue.TuxDialogueTable;
import tmax.jtc.io.queue.TuxQueue;
import tmax.jtmax.util.concurrent.JTmaxPooledExecutor;
import tmax.webt.WebtIOException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;

public class TuxTransceiver implements Runnable {

	private TuxedoRemoteDomain domain;
	private TuxQueue queue;		
    private TuxDialogueTable dialTable;

	private Socket socket;

	private TuxOutputStream output;
	private TuxInputStream  input;

	/**
	 * Cleared by cleanup while the run loop, possibly on another thread, keeps polling it;
	 * volatile makes the change visible there.
	 */
	private volatile boolean goon;
	
	private String domainName;
	private Journal logger;

	private JTmaxPooledExecutor executor;
    
    private boolean newer;

	public TuxTransceiver(TuxedoRemoteDomain domain, Socket socket, int min, int max, 
							int compressThreshold, boolean newer, int inLogging, int inLoggingStart, 
							int inLoggingEnd, int outLogging, int outLoggingStart, int outLoggingEnd)
	throws IOException {
	
		this.domain = domain;
		this.socket = socket;

		this.domainName = domain.getDomainName();
		this.logger = WebtLogger.getLogger(this.domainName);
        
        this.newer = newer;
        int readTimeout = domain.getDefaultReadTimeout();
		// With a default timeout of zero or less, no socket timeout is set, so checkTimeout runs
		// only when a packet arrives.
		if(readTimeout > 0){
			this.socket.setSoTimeout( readTimeout * 1000 );
            // the reader polls every 10 seconds to check call timeouts
            this.socket.setSoTimeout( 10 * 1000 );
		}
        
		this.input = new TuxInputStream( this.domainName, this.socket.getInputStream(), 
										inLogging, inLoggingStart, inLoggingEnd );
		this.output = new TuxOutputStream( this.domainName, this.socket.getOutputStream(), compressThreshold,
											newer, outLogging, outLoggingStart, outLoggingEnd );

		this.queue = new TuxQueue( domain, this );
        this.dialTable = new TuxDialogueTable( domain );

		this.goon = true;
		
		// Runs the asynchronous reply listeners, which send wraps in TuxDefaultMsgListener. The
		// min threads start here, and the pool is bounded by max.
		this.executor = new JTmaxPooledExecutor( "JTC-outbound-receiver", max, true);
		this.executor.createThreads(min);
    }
		
	public TuxCallDescripter send(TuxBuffer buffer) throws WebtIOException{
		return send(buffer, null, -1L);
	}

	/**
	 * Synchronized so that each caller obtains its descriptor and writes its packet before another
	 * caller does.
	 */
	public synchronized TuxCallDescripter send(TuxBuffer buffer, TuxAsyncMsgListener listener,
											long timeout) throws WebtIOException {
		TuxDefaultMsgListener defaultListener = null;
		if (listener != null)
			defaultListener = new TuxDefaultMsgListener(executor, listener);

		TuxCallDescripter cd = null;

		// no reply expected: send without a call descriptor
		if(buffer.getHeader().getMessageType() == 1 &&
			(buffer.getHeader().getSvciFlags() & 4) != 0){
			output.writeBuffer(buffer);
			return null;
		}
		
		// A key registered as a conversation gets a plain descriptor. Any other request is
		// registered with the reply queue, and this happens before the packet is written.
		if(this.dialTable.isKey( buffer.getHeader().getSvciCd2() )){
			cd = new TuxCallDescripter(buffer.getHeader(), buffer.getFieldTable(), defaultListener, timeout, this.domainName);
		}
		else {
			cd = this.queue.expectMessage(buffer, defaultListener, timeout, this.domainName);
		}

		output.writeBuffer(buffer);
		
		return cd;
	}

	public void sendOnly(TuxBuffer buffer)
	throws WebtIOException {
        // Skips descriptor handling. Packets still do not interleave, because
        // TuxOutputStream.write is synchronized.
        output.writeBuffer(buffer);
    }

	public TuxBuffer recv( TuxCallDescripter  cd, long timeout){
		
		int key = cd.getKey().getIntSubkey();

		// This uses the same key test as the run loop, so a reply is fetched from the store it was
		// routed to.
		if( this.dialTable.isKey( key ) ){
			return dialTable.get( key, timeout );
		}
		else {
			return queue.get( cd, timeout );
		}
	}

	public synchronized void cleanup() {
	   
        if(this.logger.isLoggable(700))
            this.logger.log(MessageUtil.getText(domainName ,1090 ));
        
		// Later calls only log; the shutdown steps run at most once.
		if(!this.goon) return;

		this.goon = false;
		
		this.queue.shutdown();
        this.dialTable.shutdown();
        // after the queue, so the listeners of the calls it ends still run
        this.executor.shutdown();
		
        SocketCloser closer = new SocketCloser(socket,logger);
        // Runs synchronously on the calling thread, so the socket close is attempted before
        // cleanup returns.
        closer.run();
		
		if(this.logger.isLoggable(-2147483647))
	        this.logger.dev("TuxService cleanup end");
	}
	
	
	@Override
	public void run(){
		
		while(this.goon){
			try{
				TuxBuffer buffer = this.input.read();
                // The local domain's FML table is attached before routing, so whoever consumes the
                // buffer can decode its fields.
                buffer.setFieldTable(this.domain.getLocalDomain().getFMLTable());

                if (this.dialTable.isKey( buffer.getHeader().getSvciCd2() )) {
                    this.dialTable.put( buffer );
                } 
                else {
                    queue.enqueue( buffer );
                }
                // Timeouts are checked after every packet as well as on every socket read timeout,
                // so a busy connection still expires stale calls.
                queue.checkTimeout();
			} catch (SocketTimeoutException timeoute) {			
				queue.checkTimeout();
			} catch (InterruptedIOException ioe) {
				// SocketTimeoutException is caught first and only polls timeouts. Any other
				// interruption ends the connection through timedout, which clears goon and stops
				// the loop.
				timedout();
			}catch (Throwable t) {
				// Errors arriving after cleanup, such as those from the closed socket, are ignored
				// because goon is already false.
				if( this.goon ) {
                    if(this.logger.isLoggable(700))
                        this.logger.log( "not expected exception", t );
					this.failure();
                }
			}
		}
	}

    public void failure(){
        if(this.logger.isLoggable(700))
            this.logger.log(MessageUtil.getText(domainName ,1091));
        // Cleanup comes before the domain is notified; failure reports closed(), while timedout
        // reports shutdowned(). A transceiver that a newer session has replaced leaves the domain
        // to that session.
        this.cleanup();
        if (domain.getHandler().getInnerConnection().isCurrent(this))
            domain.closed(); 
    }

   /** Used when a socket read timeout occurs. */
    public void timedout(){
        if(this.logger.isLoggable(700))
            this.logger.log(MessageUtil.getText(domainName ,1092));
        this.cleanup();
        // Unlike failure, the domain is told it was shut down whether or not this transceiver is
        // still its current connection.
        domain.shutdowned();
    }

	public TuxQueue register( int index, boolean direction, TuxedoRemoteDomain domain ){
        // Passes this transceiver along so the conversation it registers is tied to this
        // connection.
        return this.dialTable.register( index, direction, domain, this );
	}
	
    public void unregister( int index ){
		this.dialTable.unregister( index );
    }

    public int getSubseqNo( int index ){
        return this.dialTable.getSubseqNo( index );
    }
}
