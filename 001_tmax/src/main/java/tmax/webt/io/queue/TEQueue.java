/*
 * Stores unprocessed replies in a map keyed by dialogue id. put derives the id from the header's
 * service index code and stores the buffer, and get waits for a given dialogue's id to appear or
 * for the timer to run out. destroy and setNetworkException wake waiters, which then throw from
 * checkSessionStatus after their wait. terminateService removes the entries of finished dialogues.
 */
package tmax.webt.io.queue;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.te.TEDialogue;
import tmax.webt.te.TEUtil;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

/**
 * container of unprocessed service replies, keyed by dialogue id.
 */
public class TEQueue
{
	// for trace
	private final Journal logger;
	private final WebtConnectionID connectionID;

	/**
	 * Maps an Integer dialogue id to one buffer; a later put for the same dialogue overwrites the
	 * earlier reply.
	 */
	private Map queue;

    /**
     * Cleared by destroy; after that put ignores buffers and a waiting get throws code 12.
     */
    private boolean active;

    // if IOException of network received, raise exception when get().
    private WebtIOException networkException;

	public TEQueue(WebtConnectionID connectionID) {
		this.connectionID = connectionID;
		logger = WebtLogger.getLogger(connectionID);
		queue = new HashMap();
        active = true;
	}

	public synchronized void put(WebtBuffer buffer) {
		if(!active) return;
		if(logger.isLoggable(500))
			logger.debug(MessageUtil.getText(connectionID, 1800, buffer.getHeader()));
		WebtHeader header = buffer.getHeader();
		int svcicd = header.getSvciCd();
		// Replies of the same dialogue share a key because only the dialogue part of the code is
		// kept.
		int did = TEUtil.getDIDFromDIDFUNCQ(svcicd);
		Integer dialId = new Integer(did);
		queue.put(dialId, buffer);
		notifyAll();
	}

	public synchronized WebtBuffer get(TEDialogue dial, WebtTimer timer)
		throws WebtServiceException, WebtIOException
	{
		// Looked up by dial.userId, which must equal the id that put derived from the header.
		Integer dialId = new Integer(dial.userId);
		if(logger.isLoggable(500))
			logger.debug(MessageUtil.getText(connectionID, 1801, 
				dialId, String.valueOf(timer.remaining())));
		// Session status is checked only after a wait, so a reply already present is returned
		// without checking.
		while(!queue.containsKey(dialId) && timer.remaining() > 0)
		{
			try {
			    wait(timer.remaining());
			} catch (InterruptedException e) {
			    // An interrupt cancels the timer instead of being rethrown.
			    timer.cancel();
			}
			checkSessionStatus();
			timer.elapsed();
		}
		// The reply is read, not removed; it stays until terminateService removes it or the next
		// put replaces it.
		WebtBuffer rcvbuf = (WebtBuffer)queue.get(dialId);
		if(rcvbuf != null) {
			if(logger.isLoggable(500))
				logger.debug(MessageUtil.getText(connectionID, 1802, rcvbuf.getHeader()));
			return rcvbuf;
		}
		if(logger.isLoggable(700))
			logger.log(MessageUtil.getText(connectionID, 9000));
		throw new WebtServiceException(13,
				MessageUtil.getText(connectionID, 9000));
	}

	/**
	 * removes the replies of the given dialogues.
	 */
	public synchronized void terminateService(Hashtable dialTable) {
		// Only the keys are used, and they must be Integer dialogue ids.
		for(Enumeration elemnum = dialTable.keys(); elemnum.hasMoreElements(); ) {
			Integer key = (Integer)elemnum.nextElement();
			queue.remove(key);
		}
	}

    /**
     * if IOException of network received, raise exception when get().
     */
    public synchronized void setNetworkException(WebtIOException ioe) {
		this.networkException = ioe;
		this.notifyAll();
    }

    public synchronized void destroy() {
		this.active = false;
		this.notifyAll();
    }

	/**
	 * check if we have to raise exception.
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
			// Cleared before throwing, so only the first waiter to check receives this exception.
			WebtIOException copy = networkException;
			networkException = null;
			throw copy;
        }
    }

}
