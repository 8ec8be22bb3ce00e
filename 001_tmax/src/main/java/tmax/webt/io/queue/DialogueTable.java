/*
 * Maps conversation handles to their DialogueQueue for one connection and routes each received
 * message to the queue named by the header's svciCd. A queue is created on its first register. It
 * is removed when a message ending the conversation arrives, on unregister, or by shutdown. The
 * table holds at most maxDialogues queues, 100 unless changed and never fewer than 1.
 */
package tmax.webt.io.queue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.io.WebtSocket;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;

public final class DialogueTable {
	
	private static final int MIN_CONV_SIZE = 1;

	private static final int MAX_CONV_SIZE = 100; 
	
	private final Map dialogues;
	
	private int maxDialogues = MAX_CONV_SIZE;
	
	private final Journal logger;

	private final WebtConnectionID connectionID;
	
	public DialogueTable(WebtConnectionID connectionID) {
		this.connectionID = connectionID;
		dialogues = new HashMap();
		logger = WebtLogger.getLogger(connectionID);
	}
	

	public synchronized void setMaxDialogues(int size) {
		maxDialogues = (size > 0)? size : MIN_CONV_SIZE;
		if(logger.isLoggable(500)) {
			logger.debug(MessageUtil.getText(connectionID, 
				1305, String.valueOf(maxDialogues)));
		}
	}

	public synchronized DialogueQueue register(int index, boolean direction) 
			throws WebtServiceException {
		// An existing queue is returned as it is: its direction is not changed and the limit is
		// not checked.
		DialogueQueue queue = (DialogueQueue) dialogues.get(new Integer(index));
		if(queue == null) {
			if(dialogues.size() >= maxDialogues) {
	            if(logger.isLoggable(700)) {
	                logger.log(MessageUtil.getText(connectionID, 1306, 
	                                String.valueOf(maxDialogues)));
	            }
				throw new WebtServiceException(5, 
					MessageUtil.getText(connectionID, 1306, 
						String.valueOf(maxDialogues)));
			}
			queue = new DialogueQueue(index, connectionID, direction);
			dialogues.put(new Integer(index), queue);
			if(logger.isLoggable(500)) {
				logger.debug(MessageUtil.getText(connectionID, 
					1307, String.valueOf(index)));
			}
		}
		return queue;
	}

	public synchronized void unregister(int index) {
		Object removed = dialogues.remove(new Integer(index));
		if(removed != null) {
			if(logger.isLoggable(500)) {
				logger.debug(MessageUtil.getText(connectionID, 
					1308, String.valueOf(index)));
			}
		}
	}

	private synchronized DialogueQueue getDialogueQueue(int index) throws WebtServiceException {
		DialogueQueue queue = (DialogueQueue) dialogues.get(new Integer(index));
		if(queue == null) {
			// Code 9 means a message arrived for a handle that has no queue; put logs the header
			// and rethrows.
			throw new WebtServiceException(9, 
					MessageUtil.getText(connectionID, 
					1309));
		}
		return queue;
	}

	/**
	 * Not synchronized as a whole. The lookup and unregister take the table lock separately, and
	 * queue.put takes the queue's own lock, so a receive never holds both locks at once.
	 */
	public void put(WebtBuffer rcvbuf)  throws WebtServiceException {
		WebtHeader header = rcvbuf.getHeader();
		try {
			DialogueQueue queue = getDialogueQueue(header.getSvciCd());
			if(queue.put(rcvbuf)) {
				// The queue reported an ending message, so it leaves the table. Readers that got
				// it from register can still drain it.
				unregister(queue.getHandle());
			}
		} catch(WebtServiceException wse) {
			if(logger.isLoggable(700)) {
                logger.log(MessageUtil.getText(connectionID, 1043, header));
			}
			throw wse;
		}
	}

	public synchronized void setNetworkException(WebtIOException ioe) {
		
	}
	
	public synchronized void shutdown(Shutdown shutdown, WebtSocket socket) {
		for(Iterator it = dialogues.values().iterator(); it.hasNext(); ) {
			DialogueQueue session = (DialogueQueue) it.next();
			if(!session.isClosed()) {
				// Only conversations not already ended get a shutdown through the callback. Every
				// queue is then emptied, which wakes its readers, before the table is cleared.
				shutdown.shutdown(session.getHandle(), socket);
			}
			session.clear();
		}
		dialogues.clear();
	}
	
	public interface Shutdown {
		void shutdown(int handle, WebtSocket socket); 
	}

}
