/*
 * Names each pool thread after a prefix and a running count, and gives every thread the same
 * daemon flag.
 */
package tmax.jtmax.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * PooledExecutor whose threads are named "name-n" and can be daemon threads.
 */
public class JTmaxPooledExecutor extends PooledExecutor {

	public JTmaxPooledExecutor(final String name, int maximumPoolSize, final boolean daemon) {
		super(maximumPoolSize, new ThreadFactory() {
			// The counter lives in this factory, so each executor starts its own numbering at
			// name-1.
			private final AtomicInteger count = new AtomicInteger();

			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name + "-" + count.incrementAndGet());
				t.setDaemon(daemon);
				return t;
			}
		});
	}

	public int getTotalThreadCount() {
		// This counts the live threads, busy or idle, and not the maximum.
		return pool.getPoolSize();
	}
}
