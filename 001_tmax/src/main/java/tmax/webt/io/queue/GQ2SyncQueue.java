/*
 * Passes a single string key from one thread to another. put stores the key and wakes waiters, and
 * get waits up to a timeout, then returns the key and clears it.
 */
package tmax.webt.io.queue;

import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.GQ2Exception;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtTimer;

public class GQ2SyncQueue
{
		/**
		 * Holds at most one key; a second put before a get replaces the first.
		 */
		private String key;
		private WebtIOException networkException;

		public synchronized void put (String key)
		{
				this.key = key;
				notifyAll ();
		}

		public synchronized String get (long timeout)
				throws WebtIOException, WebtServiceException
		{
				WebtTimer timer = new WebtTimer (timeout);
				return get (timer);
		}

	    public synchronized String get(WebtTimer timer)
				throws WebtIOException, WebtServiceException
		{
			while(timer.remaining() > 0)
			{
				System.out.println ("in get key :" + key + "time remaining : " + timer.remaining() + "el : " + timer.elapsed() );

				if (key != null)
				{
					String rKey = key;
					key = null;
					return rKey;
				}

		        try
				{
		            wait(timer.remaining());
		        }
				catch (InterruptedException e)
				{
		            throw new GQ2Exception(GQ2Exception.GQ2ESYSTEM, MessageUtil.getText (key, 2509), e, null);
		        }
		        timer.elapsed();
			}
			// Final check after the deadline, so a key put during the last wait is still returned.
			if (key != null)
			{
				String rKey = key;
				key = null;
				return rKey;
			}
			// No key arrived before the timer ran out, so a GQ2ETIME exception is thrown.
			throw new GQ2Exception(GQ2Exception.GQ2ETIME, MessageUtil.getText(key, 9000), null, null);
		}

		public synchronized void destroy()
		{
				notifyAll();
		}

	    public synchronized void clear()
		{
	        key = null;
	    }
}
