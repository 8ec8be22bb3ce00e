/*
 * Tracks the outstanding asynchronous calls on one connection, keyed by call descriptor (cd), and
 * hands their replies to waiting threads or callbacks. registerRequest reserves a cd, either from
 * the shared sequencer or from a supplied request, and stores a handler for it. put delivers an
 * incoming reply to that handler, and get, getAny, check or checkAny collect the reply and drop
 * the entry. All waiting and waking uses this queue's own monitor, so each method that touches
 * handler state runs synchronized on the queue. The table holds at most maxSize entries, 100
 * unless resized.
 */
package tmax.webt.io.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtMessageHandler;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

public class AcallQueue {

	private static final int MIN_ACALL_SIZE = 1;

	private static final int MAX_ACALL_SIZE = 100;
	
	private int maxSize;
	
	/**
	 * Every value is a WebtRequestHandler. Lookups use a new WebtRequest built from the cd as the
	 * key.
	 */
	public final Hashtable requests;
	
	private final SynchronizedInt sequencer;
	
	private final WebtConnectionID connectionID;
	
	private final Journal logger;
	
	public AcallQueue(WebtConnectionID connectionID) {
		this.maxSize = MAX_ACALL_SIZE;
		this.connectionID = connectionID;
		this.logger = WebtLogger.getLogger(connectionID);
		this.requests = new Hashtable();
		this.sequencer = new SynchronizedInt(0, 1, Integer.MAX_VALUE);
	}

	public synchronized boolean put(WebtBuffer buf) {
		int cd = buf.getHeader().getSvciCd();
		logger.debug(MessageUtil.getText(connectionID, 
				1200, String.valueOf(cd)));
		WebtRequestHandler request = (WebtRequestHandler) requests.get(new WebtRequest(cd));
		if(request == null) {
			logger.debug(MessageUtil.getText(connectionID, 
					1201, String.valueOf(cd)));
			// No entry means the call was never registered, or was already canceled or collected,
			// and the reply is refused.
			return false;
		}
		// With a callback registered, arrived() runs the callback instead of storing the reply.
		// The entry then stays in the table and never reports arrived, and the callback runs while
		// this queue's lock is held.
		request.arrived(buf);
		logger.debug(MessageUtil.getText(connectionID, 
				1202, String.valueOf(cd)));
		return true;
	}
	
	public synchronized WebtBuffer getAny(WebtTimer timer) throws WebtServiceException {
		WebtBuffer buffer = checkAny();

		// Each wake, from arrived(), canceled() or the timeout, charges the elapsed time to the
		// timer and rescans all entries.
		while(buffer == null && timer.remaining() > 0) {
			// An interrupt restores the thread's interrupt flag and cancels the timer.
			try { wait(timer.remaining()); } catch(InterruptedException ie) { Thread.currentThread().interrupt(); timer.cancel(); }
			timer.elapsed();
			buffer = checkAny();
		}
		if(buffer != null)  { // success
			return buffer;
		}
		
		if(logger.isLoggable(700)) {
	        logger.log(MessageUtil.getText(connectionID, 9000));
		}
		// Code 13 is thrown when the timer runs out with no reply from any entry.
		throw new WebtServiceException(13, 
			MessageUtil.getText(connectionID, 9000));

	} 
	
	public synchronized WebtBuffer get(int cd, WebtTimer timer) throws WebtServiceException {
		logger.debug(MessageUtil.getText(connectionID, 
				1203, String.valueOf(cd)));
		WebtRequestHandler request = (WebtRequestHandler) requests.get(new WebtRequest(cd));
		if(request == null) {
			logger.dev("request is null[" + cd +"]");
		}
		// An unknown cd skips waiting and goes straight to the failure path.
		WebtBuffer buffer = (request == null) ? null : request.waitReply(timer);
		
		// success
		if(buffer != null) {
			logger.debug(MessageUtil.getText(connectionID, 
				1204, String.valueOf(cd)));
			// The handler doubles as the key, since it is a WebtRequest with the same cd. On
			// failure the entry stays registered, so a late reply can still be taken by check or
			// dropped by cancel.
			requests.remove(request);
			return buffer;
		}
		
		// failed
		if(logger.isLoggable(700)) {
	        logger.log(MessageUtil.getText(connectionID, 9000));
		}
		// Code 2 is used when time remained, which covers an unknown cd and a canceled wait; code
		// 13 is used when the timer expired.
		throw new WebtServiceException((timer.remaining() > 0)? 2 : 13, 
			MessageUtil.getText(connectionID, 9000));
	}

	/**
	 * removes and returns the first arrived reply, or null if none arrived (non-blocking call)
	 */
	public synchronized WebtBuffer checkAny() throws WebtServiceException {
		// Hashtable iteration order, not arrival order, decides which arrived reply is taken when
		// several are ready.
		for(Iterator it = requests.values().iterator(); it.hasNext(); ) {
			WebtRequestHandler request = (WebtRequestHandler) it.next();
			if(request.isArrived()) {
				it.remove();
				// canceled() marks the handler, wakes any waiter and returns the reply, clearing
				// it from the handler.
				return request.canceled();
			}
		}
		return null;
	} 
	/**
	 * removes and returns the arrived reply for the specific cd, or null if none arrived (non-blocking call)
	 */
	public synchronized WebtBuffer check(int cd) throws WebtServiceException {
        WebtRequest request = new WebtRequest(cd);
        WebtRequestHandler handler = (WebtRequestHandler)requests.get(request);

		if(handler != null && handler.isArrived()) {
			requests.remove(request);
			return handler.canceled();
		}
		return null;
	} 


	public synchronized WebtRequest registerRequest(WebtMessageHandler callback) 
			throws WebtServiceException {
		// Both registration forms refuse a new entry with code 5 once the table holds maxSize
		// entries.
		if(requests.size() >= maxSize) {
            if(logger.isLoggable(700)) {
                logger.log(MessageUtil.getText(connectionID, 1205, 
                                String.valueOf(requests.size())));
            }
			throw new WebtServiceException(5, 
				MessageUtil.getText(connectionID, 1205, 
				String.valueOf(requests.size())));
		}
		
		WebtRequest request = createNextRequest(callback);
		// The new handler is both key and value; its cd is the next value of the sequencer.
		requests.put(request, request);
		return request;
	}
	
	public synchronized WebtRequest registerRequest(
			WebtMessageHandler callback, WebtRequest request) 
			throws WebtServiceException {
		if(requests.size() >= maxSize) {
            if(logger.isLoggable(700)) {
                logger.log(MessageUtil.getText(connectionID, 1205, 
                                String.valueOf(requests.size())));
            }
			throw new WebtServiceException(5, 
				MessageUtil.getText(connectionID, 1205, 
				String.valueOf(requests.size())));
		}
		// The caller's request is the key and a fresh handler with its cd is the value. An
		// existing entry with an equal key is replaced.
		requests.put(request, createRequestHandler(callback, request));
		return request;
	}

	public synchronized void cancel(int cd) {
		// The entry is removed before canceled(), so a thread blocked in get for this cd wakes,
		// finds no reply and fails with code 2.
		WebtRequestHandler handler = (WebtRequestHandler) requests.remove(new WebtRequest(cd));
		if(handler != null) {
			handler.canceled();
		}
	}
	
	public synchronized void cancel(WebtRequest request) {
		WebtRequestHandler handler = (WebtRequestHandler) requests.remove(request);
		if(handler != null) {
			handler.canceled();
		}
	}

	private synchronized WebtRequest createNextRequest(final WebtMessageHandler callback) {
		if(callback == null) {
			return new WebtRequestHandler(sequencer.increment()); 
		}

		return new WebtRequestHandler(sequencer.increment()) {	
			@Override
			public void arrived(WebtBuffer reply) {
				callback.handleMessage(cd(), reply);
			}
		};	
	}
	
	private synchronized WebtRequest createRequestHandler(
			final WebtMessageHandler callback, WebtRequest request) {
		if(callback == null) {
			return new WebtRequestHandler(request.cd()); 
		}

		return new WebtRequestHandler(request.cd()) {	
			@Override
			public void arrived(WebtBuffer reply) {
				callback.handleMessage(cd(), reply);
			}
		};	
	}
	
	public synchronized void resize(int maxacall) {
		// Zero or negative sizes become 1. Entries already over a smaller new limit are kept; only
		// new registrations are refused.
		maxSize = (maxacall > 0)? maxacall : MIN_ACALL_SIZE;
	}

	public synchronized void clear() {
		for(Iterator it = requests.values().iterator(); it.hasNext(); ) {
			WebtRequestHandler handler = (WebtRequestHandler) it.next();
			handler.canceled();
		}	
		// Replies that have already arrived are discarded here; cancelAll returns them instead.
		requests.clear();
	}
	
	public synchronized List cancelAll() {
		if(requests.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		
		List messages = new ArrayList();
		for(Iterator it = requests.values().iterator(); it.hasNext(); ) {
			WebtRequestHandler handler = (WebtRequestHandler) it.next();
			if(handler.isArrived()) {
				// Only entries whose reply arrived contribute. Callback entries and pending calls
				// are dropped without a result.
				WebtBuffer buffer = handler.canceled();
				messages.add(buffer);
			}
		}	
		requests.clear();
		return messages;
	}
	
	public synchronized int incrementSequencer()	{
		// Consumes a cd from the same counter that registerRequest uses, so createNextRequest
		// skips that value.
		return sequencer.increment();
	}
	
	/**
	 * Per-call state guarded by the enclosing queue's monitor. arrived() and canceled() call
	 * notifyAll on that monitor, which throws IllegalMonitorStateException unless the caller holds
	 * the lock, as each caller in this class does.
	 */
	private class WebtRequestHandler extends WebtRequest {
		
		private boolean arrived;
		
		private boolean canceled;
		
		private WebtBuffer reply;
		
		public WebtRequestHandler(int cd) {
			super(cd);
		}

		public void arrived(WebtBuffer reply) {
			this.reply = reply;
			this.arrived = true;
			AcallQueue.this.notifyAll();
		}
		
		public boolean isArrived() {
			return arrived;
		}
		
		/**
		 * Called from get with the queue lock held; wait releases the lock so put can deliver. The
		 * loop stops on cancel, arrival or timeout, and the method returns whatever reply is
		 * stored, which is null after a cancel.
		 */
		public WebtBuffer waitReply(WebtTimer timer) {
			logger.dev("in waitReply");
		    while(!canceled && !arrived && timer.remaining() > 0) {
		        try {
		            logger.dev("tiemr" + timer);
		        	AcallQueue.this.wait(timer.remaining()); 
		        } catch(InterruptedException ie) {
		        	Thread.currentThread().interrupt();
		        	timer.cancel();
		        }
		        timer.elapsed();
        	}
			return returnReply();
		}
		
		/**
		 * Hands out the reply once; a second call returns null.
		 */
		public WebtBuffer returnReply() {
			WebtBuffer reply = this.reply;
			this.reply = null; 
			return reply; 
		}
		
		public WebtBuffer canceled() {
			canceled = true;
			AcallQueue.this.notifyAll(); // any waitReply() need to notified for canceled
			return returnReply();
		}
	}

	/**
	 * Not synchronized; it relies on Hashtable's own locking for this single lookup.
	 */
	public boolean hasRequest(WebtRequest request)
	{
		WebtRequest req = (WebtRequest)requests.get(request);
		if (req != null)
		{
			return true;
		}
		return false;
	}
}
