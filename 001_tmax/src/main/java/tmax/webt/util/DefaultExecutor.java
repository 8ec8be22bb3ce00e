package tmax.webt.util;

/**
 * Runs each task on a new daemon thread (a reader task runs for the life of its connection).
 */
public class DefaultExecutor implements Executor {

	public void execute(Runnable runnable) {
		executeThis(runnable);
	}

	public static void executeThis(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}
}
