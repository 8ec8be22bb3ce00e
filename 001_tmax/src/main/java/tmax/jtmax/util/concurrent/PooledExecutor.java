package tmax.jtmax.util.concurrent;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool that hands each task directly to an idle thread, starts a new one up to the maximum,
 * and otherwise waits until a thread is free.
 */
public class PooledExecutor {

	protected final ThreadPoolExecutor pool;

	public PooledExecutor(int maximumPoolSize, ThreadFactory factory) {
		pool = new ThreadPoolExecutor(0, maximumPoolSize, 60, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), factory);
	}

	/**
	 * Blocks while all threads are busy and the pool is at its maximum.
	 */
	public void execute(Runnable command) throws InterruptedException {
		try {
			pool.execute(command);
		} catch (RejectedExecutionException e) {
			if (pool.isShutdown()) throw e;
			pool.getQueue().put(command);
		}
	}

	/**
	 * Starts numberOfThreads threads (at most the maximum) that stay alive waiting for work.
	 */
	public int createThreads(int numberOfThreads) {
		pool.setCorePoolSize(Math.min(numberOfThreads, pool.getMaximumPoolSize()));
		return pool.prestartAllCoreThreads();
	}

	public int getMaximumPoolSize() {
		return pool.getMaximumPoolSize();
	}

	/**
	 * Lets the threads finish the tasks they were handed, then end.
	 */
	public void shutdown() {
		pool.shutdown();
	}

	public List shutdownNow() {
		return pool.shutdownNow();
	}
}
