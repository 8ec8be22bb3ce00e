package tmax.webt.util;

/**
 * A countdown timer: remain shrinks only when elapsed, elapsedBy or elapsWhile run, and a value of
 * 0 or less means expired.
 */
public final class WebtTimer
{
	private boolean started;		// timer is started or not
	private boolean suspended;		// timer is suspended
	private long prev;				// previous time
	private long remain;			// remaining time of timeout (unit)[ms]

	/**
	 * Empty constructor.
	 */
	public WebtTimer()
	{
	}

	/**
	 * Constructor.
	 * Timer starts immediately.
	 * @param timeout timeout in ms; 0 means no practical limit.
	 */
	public WebtTimer(long timeout)
	{
		start(timeout);
	}

	/**
	 * Start timer
	 */
	public synchronized void start(long timeout)
	{
		// Zero becomes Integer.MAX_VALUE ms, about 24.8 days.
		remain = (timeout==0)?Integer.MAX_VALUE:timeout;
		prev = System.currentTimeMillis();
		started = true;
	}

	public synchronized void resume()
	{
		// Restarts the elapsed clock so paused time is not charged. This does not clear suspended.
		prev = System.currentTimeMillis();
	}

	public synchronized void prolong(long add)
	{
		remain += add;
	}

	public synchronized long remaining()
	{
		// Expiry is always reported as -1, never as 0.
		return (remain <= 0) ? -1 : remain;
	}

	/**
	 * Change remaining time by reducing elapsed time to the completion time.
	 * @return  remaining
	 */
	public synchronized long elapsed()
	{
		long current = System.currentTimeMillis();
		remain -= (current - prev);
		prev = current;
		return remaining();
	}
	
	/**
	 * Change remaining time by reducing elapsed time to the completion time.
	 * @return  elapsed time
	 */
	public synchronized long elapsedBy()
	{
		long current = System.currentTimeMillis();
		long elapsed = (current - prev);
		remain -= elapsed;
		prev = current;
		return elapsed;
	}

	/**
	 * @return remaining time
	 */
	public synchronized long elapsWhile(long wait)
	{
		// Waits only for the part of wait not yet elapsed: wait 100 with 30 elapsed sleeps 70. A
		// notify ends the wait early, and an interrupt is swallowed.
		long elapsed = elapsedBy();
		if( elapsed >= wait ) {
			return remaining();
		}
		try {
			wait(wait - elapsed);
		}
		catch( InterruptedException ex ) {}
		return elapsed();
	}

	/**
	 * Abort timer.
	 * This timer will set to negative value immediately.
	 */
	public synchronized void cancel()
	{
		// Forces expiry without changing started.
		remain = (-1L);
	}

	/**
	 * Suspend
	 */
	public synchronized void suspend()
	{
		suspended = true;
	}

	public synchronized boolean isStarted()
	{
		return started;
	}
	
	public synchronized boolean isSuspended()
	{
		return suspended;
	}
	
	public synchronized boolean isActive()
	{
		return (started && !suspended);
	}

	/**
	 * Close timer
	 */
	public synchronized void close()
	{
		started = false;
	}

	public String toString()
    {
		return "R" + remaining();
	}
}
