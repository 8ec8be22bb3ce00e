package tmax.webt.util;

/**
 * Runs tasks handed to it.
 */
public interface Executor {
	public void execute(Runnable runnable);
}
