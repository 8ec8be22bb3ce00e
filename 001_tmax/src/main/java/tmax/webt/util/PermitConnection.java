package tmax.webt.util;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;

/**
 * Counting gate. The first lock returns at once, and later callers wait until an unlock notifies
 * or the timeout ends. Waiters do not recheck the count, and an interrupt ends the wait with the
 * thread's interrupt flag restored. lock()
 * passes 0, which waits without limit.
 */
public class PermitConnection {
	
	private static PermitConnection instance = null;
	private int lockcnt;
	
	Journal journal = WebtLogger.getDefaultLogger();

	private PermitConnection() 
	{
		lockcnt = 0;
	}
	
	public static synchronized PermitConnection getInstance() 
	{
		if( instance == null ) {
			instance = new PermitConnection();
		}

		return instance;
	}
	
	public synchronized void lock()
	{
		lock(0);
	}
	
	public synchronized void unlock()
	{
		journal.dev("unlock in > "+lockcnt);
		lockcnt--;
		// The count never goes below 0, so extra unlocks only wake waiters.
		if (lockcnt < 0) lockcnt = 0;
		notifyAll();
		journal.dev("unlock out > "+lockcnt);
	}
	
	public synchronized void lock( long timeout )
	{
		journal.dev("lock in > "+lockcnt);
		lockcnt++;
		if( lockcnt == 1) return;		
		
		try {
			journal.dev("lock wait > "+lockcnt);
			wait( timeout );
		} catch(InterruptedException ex) {
			Thread.currentThread().interrupt();
		}

		journal.dev("lock out wait > "+lockcnt);
	}
	
}
