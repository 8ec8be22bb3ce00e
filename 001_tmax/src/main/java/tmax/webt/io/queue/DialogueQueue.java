/*
 * Holds incoming messages for one conversation and tracks its direction and end state. The
 * receiving side calls put, which queues the message, wakes waiters and reports whether the
 * message ends the conversation. The reading side calls check or get, which take the oldest
 * message and run it through validate. validate lets data messages through and may hand the send
 * right back. It also records an ending event in lastEvent, after which every further read throws.
 */
package tmax.webt.io.queue;

import java.util.Iterator;
import java.util.LinkedList;

import tmax.common.util.logging.Journal;
import tmax.webt.Dialogue;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtDialogueException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

public final class DialogueQueue implements Dialogue {
	
	private final int index;
	
	private final Journal logger;
	
	private final WebtConnectionID connectionID;
	
	private final LinkedList messages;
	
	/**
	 * Zero while the conversation is open; any other value is the event that every later check or
	 * get reports.
	 */
	private int lastEvent;

	private boolean sending;
	
	private boolean closed;
	
	public DialogueQueue(int index, WebtConnectionID connectionID, boolean sending) {
		this.index = index; 
		this.logger = WebtLogger.getLogger(connectionID);
		this.connectionID = connectionID;
		this.messages = new LinkedList();
		this.sending = sending;
	}
	
	public int getHandle() {
		return index;
	}
	
	public synchronized void checkSessionStatus() throws WebtDialogueException {
		if(lastEvent != 0) {
			throw new WebtDialogueException(lastEvent, MessageUtil.getText(connectionID, 
					1300, WebtDialogueException.getEventString(lastEvent)));
		}
	}

	public synchronized void setDirection(boolean value) {
		sending = value;
	}
	
	public synchronized boolean canSend() {
		return sending;
	}
	
	public synchronized boolean canReceive() {
		return !sending;
	}
	
	public synchronized boolean isClosed() {
		return closed;
	}
	
	public synchronized boolean put(WebtBuffer buf) {
		messages.addLast(buf);
		if(logger.isLoggable(500)) {
			logger.debug(MessageUtil.getText(connectionID, 
				1301, String.valueOf(messages.size())));
		}
		notifyAll();
		// The message is queued before preValidate, so even an ending message is still read later
		// through validate. A true result tells DialogueTable to unregister this queue.
		return preValidate(buf);
	}

	public synchronized WebtBuffer check() throws WebtServiceException, WebtDialogueException {
		checkSessionStatus();
		if(messages.isEmpty()) {
			return null;  // nothing to receive
		}
		
		WebtBuffer buffer = (WebtBuffer) messages.removeFirst();
		return validate(buffer);
	}

	public synchronized WebtBuffer get(long timeout) throws WebtServiceException, WebtDialogueException {
		checkSessionStatus();
		WebtBuffer buffer = waitMessage(timeout);
		if(buffer == null)
			throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
		return validate(buffer);
	}
	
	public synchronized void clear() {
		for(Iterator it = messages.iterator(); it.hasNext(); ) {
			WebtBuffer buffer = (WebtBuffer) it.next();
			if(logger.isLoggable(700)) {
                logger.log(MessageUtil.getText(connectionID
                		, 1311, 
                		buffer.toString()));
			}
		}
		messages.clear();
		notifyAll();
	}

	private WebtBuffer waitMessage(long timeout) throws WebtDialogueException {
		logger.debug(MessageUtil.getText(connectionID, 
			1302, String.valueOf(timeout)));

		// do wait, exit when signaled (maybe arrived or cancelled)
		WebtTimer timer = new WebtTimer(timeout);
		// Each wake rechecks lastEvent, so a conversation ended by another reader throws here. An
		// interrupt stops waiting at once, with the thread's interrupt flag restored.
		while(messages.isEmpty() && timer.remaining() > 0) {
			try { wait(timer.remaining()); } catch(InterruptedException ie) { 
				Thread.currentThread().interrupt();
				break;
			}
			checkSessionStatus();
			timer.elapsed();
		}
		return messages.isEmpty()? null : (WebtBuffer) messages.removeFirst();
	}
	
	private WebtBuffer validate(WebtBuffer buffer) 
			throws WebtServiceException, WebtDialogueException {
		WebtHeader header = buffer.getHeader();
		int msgtype = header.getMessageType();

		switch(msgtype) {
			case 6:
				// Flag 0x1000 on a data message turns the direction to sending.
				if((header.getSvciFlags() & 0x1000) != 0) {
					sending = true;
				}
				return buffer;
			case 8:
			case 2005:
			case 3007:
				// Types 8 and 2005 record event 1, and 3007 records the header's flags as the
				// event. All three throw with the message attached.
				setLastEvent(msgtype == 3007 ? header.getSvciFlags() : 1);
				throw new WebtDialogueException(lastEvent, MessageUtil.getText(
					connectionID, 
					1303,
					WebtDialogueException.getEventString(lastEvent)), buffer);
			case 1007:
				// Type 1007 is returned as data but records event 8, so the next read fails in
				// checkSessionStatus.
				setLastEvent(8);
				return buffer;
		}
		// Any other type fails with code 12, and the message has already been taken off the queue.
		throw new WebtServiceException(12, 
			MessageUtil.getText(connectionID, 
				1304, 
					header.toString()));
	}

	private boolean preValidate(WebtBuffer buffer) 
			throws WebtServiceException, WebtDialogueException {
		WebtHeader header = buffer.getHeader();
		int msgtype = header.getMessageType();
		switch(msgtype) {
			case 8:
			case 1007:
			case 2005:
			case 3007:
				if(logger.isLoggable(500)) {
					logger.debug(MessageUtil.getText(connectionID, 
						1310, header));
				}
				// Marking the queue closed makes DialogueTable.shutdown skip its own shutdown call
				// for this handle.
				closed = true;
				return true;
		}
		return false;
	}

	private void setLastEvent(int event) {
		lastEvent = event;
		notifyAll();
	}
	
}
