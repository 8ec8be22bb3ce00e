package tmax.webt.io;

import tmax.webt.util.SynchronizedInt;

/**
 * Numbers connections and connection groups. A plain connection id stays below 100000; a group id
 * is a multiple of 100000, so a pooled id (group id + n) is at least 100000.
 */
public class WebtIdGenerator {

	private static final SynchronizedInt connectionID = new SynchronizedInt(0, 1, 99999);

	private static final SynchronizedInt groupID = new SynchronizedInt(0, 1, Integer.MAX_VALUE / 100000 - 1);

	public static int createConnectionID() {
		return connectionID.increment();
	}

	public static int createGroupID() {
		return groupID.increment() * 100000;
	}
}
