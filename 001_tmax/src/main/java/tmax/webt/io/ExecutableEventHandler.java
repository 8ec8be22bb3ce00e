package tmax.webt.io;

import tmax.webt.WebtEventHandler;

/**
 * Dispatches events to the handler set on it and runs Runnables for it.
 */
public interface ExecutableEventHandler extends WebtEventHandler {

	public void setEventHandler(WebtEventHandler handler);

	public void execute(Runnable runnable);
}
