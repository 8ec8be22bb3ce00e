/*
 * Forwards each GQ2 event to a GQ2SyncQueue by putting the event key on it; the event type is
 * dropped.
 */
package tmax.webt.io;

import tmax.webt.WebtGQ2Handler;
import tmax.webt.io.queue.GQ2SyncQueue;

public class GQ2LockHandler implements WebtGQ2Handler {
    private GQ2SyncQueue queue;

    public GQ2LockHandler(GQ2SyncQueue queue) {
        this.queue = queue;
    }

    public void handleEvent(String key, int eventType) {
        queue.put(key);
    }
}
