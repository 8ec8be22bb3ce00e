/*
 * Unbounded first-in-first-out queue of reply buffers for one service index. put appends and wakes
 * waiters, and get waits until a buffer is present or the timer runs out. get then takes the head
 * or throws code 13.
 */
package tmax.webt.io.queue;

import java.util.LinkedList;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

public final class RQQueue
{
    // for trace
    private final Journal logger;
    private final WebtConnectionID connectionID;

    private final LinkedList messages;

	public RQQueue(WebtConnectionID connectionID) {
		this.connectionID = connectionID;
		logger = WebtLogger.getLogger(connectionID);
		messages = new LinkedList();
    }

	public synchronized void put(WebtBuffer buf) {
		logger.debug(MessageUtil.getText(connectionID, 1500, buf.getHeader()));
		messages.addLast(buf);
        notifyAll();
    }

	/**
	 * Takes no lock itself; get calls it while already holding this queue's monitor.
	 */
	public WebtBuffer check()
		throws WebtIOException, WebtServiceException
	{
		if(!messages.isEmpty()) return (WebtBuffer)messages.removeFirst();
		else return null;
	}

    public synchronized WebtBuffer get(WebtTimer timer)
	    throws WebtServiceException
    {
		logger.debug(MessageUtil.getText(connectionID, 1501, String.valueOf(timer.remaining())));
		while(messages.isEmpty() && timer.remaining() > 0)
		{
			try {
			    wait(timer.remaining());
			} catch (InterruptedException e) {
			    // An interrupt is not rethrown; the timer is cancelled and the loop condition is
			    // evaluated again.
			    timer.cancel();
			}
			timer.elapsed();
		}
		WebtBuffer buffer = check();
		if(buffer != null) {
			logger.debug(MessageUtil.getText(connectionID, 1502, buffer.getHeader()));
			return buffer;
		}
		if(logger.isLoggable(700))
			logger.log(MessageUtil.getText(connectionID, 9000));
		// Code 13 marks a timeout with no reply queued.
		throw new WebtServiceException(13,
				MessageUtil.getText(connectionID, 9000));
    }

	public synchronized boolean isEmpty() {
		return messages.isEmpty();
	}

}
