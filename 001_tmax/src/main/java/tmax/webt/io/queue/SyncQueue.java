package tmax.webt.io.queue;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

/**
 * This queue is used for synchronous request. It is used as container of
 * buffers of RPC calls.
 * If IOException of network received, raise exception when get().
 */
public class SyncQueue
{

    /**
     * Once false it never becomes true again; destroy() is final.
     */
    private boolean active;
    private WebtBuffer message;

    // for trace
    private final Journal logger;
    private final WebtConnectionID connectionID;
    private WebtIOException networkException;

	public SyncQueue(WebtConnectionID connectionID) {
		this.connectionID = connectionID;
		this.logger = WebtLogger.getLogger(connectionID);
		active = true;
    }

	public synchronized void put(WebtBuffer buffer) {
		logger.debug(MessageUtil.getText(connectionID, 1700, buffer.getHeader()));
		// One slot only: a second put before get() replaces the first buffer.
		message = buffer;
		notifyAll();
	}

    public synchronized WebtBuffer get(long timeout)
	    throws WebtIOException, WebtServiceException
    {
		WebtTimer timer = new WebtTimer(timeout);
		return get(timer);
    }

    public synchronized WebtBuffer get(WebtTimer timer)
	    throws WebtIOException, WebtServiceException
    {
		logger.debug(MessageUtil.getText(connectionID, 1701, String.valueOf(timer.remaining())));
		while(timer.remaining() > 0) {
			// This is checked before any status check, so a buffer already present is returned
			// even after destroy() or a network failure.
			if(message != null) {
				WebtBuffer rcvbuf = message;
				message = null;
				return rcvbuf;
			}
			try {
				wait(timer.remaining());
			} catch (InterruptedException e) {
				throw new WebtServiceException(15,
						MessageUtil.getText(connectionID, 2509));
			}
			// After each wake, a destroyed session or a network failure is thrown before the slot
			// is checked again.
			checkSessionStatus();
			timer.elapsed();
		}
		if(message != null) {
			WebtBuffer rcvbuf = message;
			message = null;
			return rcvbuf;
		}
		if(logger.isLoggable(700))
			logger.log(MessageUtil.getText(connectionID, 9000));
		// Code 13 is a timeout, 12 a destroyed session and 15 an interrupt.
		throw new WebtServiceException(13,
				MessageUtil.getText(connectionID, 9000));
    }

    /**
     * check if webtsession has been terminated. if connection terminated,
     * release all blocking threads.
     */
    private void checkSessionStatus() {
	if(!active) {
            if(logger.isLoggable(700))
                logger.log(MessageUtil.getText(connectionID, 9001));
			throw new WebtServiceException(12,
				MessageUtil.getText(connectionID, 9001));
	}
	checkNetworkException();
    }

    /**
     * if IOException of network received, raise exception when get().
     */
    private void checkNetworkException()
		throws WebtIOException
    {
		if(networkException != null) {
			WebtIOException copy = networkException;
			// Cleared before throwing, so one failure reaches only one get(); the next call waits
			// again.
			networkException = null;
			throw copy;
		}
    }

    /**
     * this will cause release of blocking get().
     * if IOException of network received, raise exception when get().
     */
    public synchronized void setNetworkException(WebtIOException ioe) {
	networkException = ioe;
	notifyAll();
    }

    /**
     * release all waiting threads.
     */
    public synchronized void destroy() {
        active = false;
	notifyAll();
    }

    /**
     * remove all buffer from the queue.
     */
    public synchronized void clear() {
	if(message != null) {
	    if(logger.isLoggable(700))
		logger.log(MessageUtil.getText(connectionID, 1311, message.getHeader().toString()));
	}
	// Clearing does not wake waiters; they keep waiting until put() or the timeout.
	message = null;
    }

}
