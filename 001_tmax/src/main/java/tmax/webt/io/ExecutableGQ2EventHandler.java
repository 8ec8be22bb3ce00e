/*
 * Receives named, typed events, runs submitted tasks and registers named WebtGQ2Handler instances.
 */
package tmax.webt.io;

import tmax.webt.WebtGQ2Handler;

public interface ExecutableGQ2EventHandler {

	public void handleEvent(String name, int type); 
	
	public void execute(Runnable runnable);
	
	public void setEventHandler(String handlerName, WebtGQ2Handler handler);
}
