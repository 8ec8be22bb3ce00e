/*
 * Holds a bounded first-in-first-out queue of event buffers for one connection, where adding past
 * the limit drops the oldest buffers. put and putAll append and wake waiting threads, and get
 * blocks until a buffer arrives, a network failure is set, or the queue is destroyed. export hands
 * every queued buffer to an AcallQueue. All methods share one monitor, and each change to the
 * queue calls notifyAll so that a blocked get re-checks its condition.
 */
package tmax.webt.io.queue;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;

/**
 * This counts last events and drops the oldest if queue has too many events.
 * If IOException of network received, raise exception when get().
 */
public class EventQueue
{

	// for trace
    private final WebtConnectionID connectionID;
    private final Journal logger;

    /**
     * Capacity limit; resize changes it without trimming, and put removes at most one buffer per
     * call.
     */
    private int maxSize;
    private final LinkedList messages;

    /**
     * Once set, this is not cleared in this class, so every later get throws it even when buffers
     * are queued.
     */
    private WebtIOException failed;
    /**
     * Set by destroy so that get stops waiting and returns null on an empty queue.
     */
    private boolean destroyed;

    public EventQueue(WebtConnectionID connectionID, int size) {
        this.connectionID = connectionID;
        this.logger = WebtLogger.getLogger(connectionID);
        this.messages = new LinkedList();
        this.maxSize = size;
    }

    public synchronized void put(WebtBuffer buf) {
    	logger.debug(MessageUtil.getText(connectionID, 1400));
    	// Evicting before adding keeps the size at maxSize: with maxSize 2 and two buffers held,
    	// the oldest is removed and the new one appended, leaving two.
    	if (messages.size() >= maxSize) {
            WebtBuffer oldest = (WebtBuffer)messages.removeFirst();
            if(logger.isLoggable(700))
                logger.log(MessageUtil.getText(connectionID, 1401, oldest.getHeader()));
        }
        messages.addLast(buf);
		if(logger.isLoggable(500))
			logger.debug(MessageUtil.getText(connectionID, 1402, 
				String.valueOf(messages.size()), String.valueOf(maxSize)));
        notifyAll();
    }

    public synchronized void putAll(Collection bufs) {
        messages.addAll(bufs);
        // Trims only after adding the whole collection, so the new buffers can be evicted too:
        // maxSize 3 holding 2 plus 4 added gives 6, and the loop removes 3.
        for(int i=messages.size()-maxSize; i>0; i--) {
            WebtBuffer oldest = (WebtBuffer)messages.removeFirst();
            if(logger.isLoggable(700))
                logger.log(MessageUtil.getText(connectionID, 1401, oldest.getHeader()));
        }
        notifyAll();
    }

    public synchronized WebtBuffer get()
		throws WebtIOException
    {
		logger.debug(MessageUtil.getText(connectionID, 1403));
        // checkQueue throws a pending failure first and returns true only while the queue is empty
        // and not destroyed, so a spurious wakeup simply waits again.
        while (checkQueue())
		{
            try {
                wait();
            } catch (InterruptedException e) {
				// Re-checking here lets a pending network failure be thrown in place of the
				// interruption's service exception.
				checkQueue();
				throw new WebtServiceException(15,
						MessageUtil.getText(connectionID, 2509));
            }
        }
        // The result is null only when the queue was destroyed and is empty.
        WebtBuffer buffer = messages.isEmpty() ? null : (WebtBuffer)messages.removeFirst();
		if (logger.isLoggable(500) &&
				logger.isLoggable(700))
			logger.debug(MessageUtil.getText(connectionID, 1404, 
				String.valueOf(messages.size()), String.valueOf(maxSize)));
        return buffer;
    }

    public synchronized void export(AcallQueue target) {
        for(Iterator it=messages.iterator(); it.hasNext(); ) {
            WebtBuffer buffer = (WebtBuffer)it.next();
            target.put(buffer);
        }
        messages.clear();
		notifyAll();
    }

    public synchronized void resize(int newSize) {
		maxSize = newSize;
    }

    /**
     * this will cause release of blocking get().
     * if IOException of network received, raise exception when get().
     */
    public synchronized void setNetworkException(WebtIOException failed) {
		this.failed = failed;
		notifyAll();
    }

    /**
     * remove all buffers from event queue.
     */
    public synchronized void clear() {
		for(Iterator it=messages.iterator(); it.hasNext(); ) {
			WebtBuffer buffer = (WebtBuffer)it.next();
			logger.log(MessageUtil.getText(connectionID, 1311, buffer.toString()));
		}
        messages.clear();
		notifyAll();
    }

    public synchronized void destroy() {
        destroyed = true;
        messages.clear();
        notifyAll();
    }

    private boolean checkQueue()
		throws WebtIOException
    {
        if (failed != null) {
			throw failed;
        }
        return messages.isEmpty() && !destroyed;
    }

}
