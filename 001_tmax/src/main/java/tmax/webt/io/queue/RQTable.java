/*
 * Keeps a fixed array of reply queues indexed by the service index code in each reply header. put
 * routes a buffer to its slot, and get returns the queue for one code or, with a null code, the
 * first non-empty one.
 */
package tmax.webt.io.queue;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;

/**
 * container of service reply queues.
 */
public final class RQTable
{

    private RQQueue[] rqList;
    // for trace
    private final Journal logger;
    private final WebtConnectionID connectionID;

    public RQTable(WebtConnectionID connectionID, int size) {
	this.connectionID = connectionID;
	logger = WebtLogger.getLogger(connectionID);
	// The size fixes the valid codes as 0 to size-1: with size 4, a reply with code 4 is dropped
	// by put.
	rqList = new RQQueue[size];
	for (int i = 0;i < size;i ++)
            rqList[i] = new RQQueue(connectionID);
    }

    public void put(WebtBuffer rcvbuf) {
	WebtHeader header = rcvbuf.getHeader();
	int ind = header.getSvciCd();
	// Out-of-range replies are logged and discarded, not thrown.
	if (ind < 0 || ind >= rqList.length) {
	    logger.debug(MessageUtil.getText(connectionID, 1600, String.valueOf(ind), header));
	    return;
	}
	rqList[ind].put(rcvbuf);
    }

    public RQQueue get(Integer cd) {
        if (cd == null) {
	    // The scan runs in index order, so the lowest non-empty index wins.
	    for(int i=0; i<rqList.length; i++) {
		// first reply queue that holds a buffer
		if(!rqList[i].isEmpty()) return rqList[i];
	    }
	    logger.debug(MessageUtil.getText(connectionID, 1600, cd));
	    return null;
        }
	int ind = cd.intValue();
	if (ind < 0 || ind >= rqList.length) {
	    logger.debug(MessageUtil.getText(connectionID, 1600, String.valueOf(ind)));
	    return null;
	}
	return rqList[ind];
    }

    /**
     * Slots become null, so get with a valid index returns null afterwards.
     */
    public void shutdown() {
	for (int i = 0;i < rqList.length;i ++)
	    rqList[i] = null;
    }

}
