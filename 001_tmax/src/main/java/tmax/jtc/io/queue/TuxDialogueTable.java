/*
 * Routes received buffers to per-dialogue TuxQueue instances kept in a map keyed by dialogue
 * index. Queues are created by register, up to a configurable limit, and removed by unregister or
 * shutdown. put finds the target queue from the header's getSvciCd2 value and enqueues the buffer
 * there. get finds a queue by key and blocks on that queue's own get for up to the timeout.
 * shutdown tells every queue to shut down before the map is cleared.
 */
package tmax.jtc.io.queue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tmax.common.util.logging.Journal;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxHeader;
import tmax.jtc.io.TuxTransceiver;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtLogger;
import tmax.webt.io.WebtSocket;
import tmax.webt.util.MessageUtil;

/**
 * Holds one TuxQueue per dialogue index and caps how many dialogues may be open at once. Every
 * access to the map is synchronized on this table.
 */
public final class TuxDialogueTable {

	private static final int MIN_CONV_SIZE = 1;

	private static final int MAX_CONV_SIZE = 100;

	private TuxedoRemoteDomain domain;
	
	private Map dialogues; // Integer index -> TuxQueue
	
	private final Journal logger;
	
	/**
	 * Starts at the 100 maximum until setMaxDialogues changes it; register compares the current
	 * map size against this value.
	 */
	private int maxDialogues = MAX_CONV_SIZE;
	
	public TuxDialogueTable(TuxedoRemoteDomain dm) {
		dialogues = new HashMap();
		domain = dm;
		logger = WebtLogger.getLogger(domain.getDomainName());
	}
	/**
	 * Non-positive sizes fall back to the minimum.
	 * @param size
	 */
	public synchronized void setMaxDialogues(int size) {
		// Example: setMaxDialogues(0) or setMaxDialogues(-5) stores 1, so only one dialogue can be
		// open; any positive value, even one above 100, is kept as given.
		maxDialogues = size > 0 ? size : MIN_CONV_SIZE;
		if (logger.isLoggable(500))
			logger.debug(
				MessageUtil.getText(domain.getDomainName(), 1305, String.valueOf(maxDialogues)));
	}
	/**
	 * Returns the queue registered for the index, creating it if absent.
	 * @throws WebtServiceException if the dialogue limit is reached
	 */
	public synchronized TuxQueue register(
		int index,
		boolean direction,
		TuxedoRemoteDomain domain,
		TuxTransceiver transceiver)
		throws WebtServiceException {
		TuxQueue queue = (TuxQueue) dialogues.get(new Integer(index));
		if (queue == null) {
			// The limit is only checked for a new index; an index already in the map is returned
			// even when the table is full, so registering it again never fails.
			if (dialogues.size() >= maxDialogues) {
				if (logger.isLoggable(700))
					logger.log(
						MessageUtil.getText(
							domain.getDomainName(),
							1306,
							String.valueOf(maxDialogues)));
				throw new WebtServiceException(
					5,
					MessageUtil.getText(
						domain.getDomainName(),
						1306,
						String.valueOf(maxDialogues)));
			}
			// The direction and transceiver only take effect when the queue is first created; a
			// later register with the same index returns the existing queue unchanged.
			queue = new TuxQueue(index, domain, transceiver, direction);
			dialogues.put(new Integer(index), queue);
			if (logger.isLoggable(500)) {
				logger.debug(MessageUtil.getText(domain.getDomainName(), 1307, String.valueOf(index)));
			}
		}
		return queue;
	}
	public synchronized void unregister(int index) {
		Object removed = dialogues.remove(new Integer(index));
		if (removed != null && logger.isLoggable(500)) {
			logger.debug(MessageUtil.getText(domain.getDomainName(), 1308, String.valueOf(index)));
		}
	}
	private synchronized TuxQueue getDialogueQueue(int index) throws WebtServiceException {
		TuxQueue queue = (TuxQueue) dialogues.get(new Integer(index));
		if (queue == null) {
			throw new WebtServiceException(
				9,
				MessageUtil.getText(domain.getDomainName(), 1309));
		}
		return queue;
	}
	/**
	 * @param rcvbuf
	 */
	public void put(TuxBuffer rcvbuf) throws WebtServiceException {
		TuxHeader header = rcvbuf.getHeader();
		try {
			TuxQueue queue = getDialogueQueue(header.getSvciCd2());
			queue.enqueue(rcvbuf);
		} catch (WebtServiceException e) {
			if (logger.isLoggable(700))
				logger.log(MessageUtil.getText(domain.getDomainName(), 1043, header));
			// The failure is logged with the header and then rethrown unchanged, so a buffer for
			// an index with no queue (code 9 from getDialogueQueue) reaches the caller.
			throw e;
		}
	}
	public TuxBuffer get(int key, long timeout) throws WebtServiceException {
		TuxQueue queue;
		// Only the lookup holds the table lock; the possibly long wait on the queue runs unlocked,
		// so put, register and unregister for other dialogues are not held up.
		synchronized (this) {
			queue = (TuxQueue) dialogues.get(new Integer(key));
		}
		return queue.get(timeout);
	}
	/**
	 * @param ioe
	 */
	public synchronized void setNetworkException(final WebtIOException ioe) {
	}
	public synchronized boolean isKey(int key) {
		return dialogues.containsKey(new Integer(key));
	}
	public synchronized void shutdown() {
		Iterator it = dialogues.values().iterator();
		while (it.hasNext()) {
			TuxQueue session = (TuxQueue) it.next();
			session.shutdown();
		}
		dialogues.clear();
	}
	public synchronized int getSubseqNo(int index) {
		return ((TuxQueue) dialogues.get(new Integer(index))).getSubseqNo();
	}
	
	public interface Shutdown {
		public void shutdown(int dialogueIndex, WebtSocket socket);
	}
}
