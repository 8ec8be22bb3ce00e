/*
 * Wraps an int code; equals and hashCode depend only on that code, so instances with equal codes
 * act as the same hash key.
 */
package tmax.webt.io.queue;

public class WebtRequest
{
		private final int cd;

		public WebtRequest (int cd)
		{
				this.cd = cd;
		}

		public synchronized int cd ()
		{
				return cd;
		}

		@Override
		public int hashCode ()
		{
				return cd;
		}

		@Override
		public boolean equals (Object obj)
		{
				if (!(obj instanceof WebtRequest))
						return false;

				WebtRequest another = (WebtRequest) obj;
				return (this.cd == another.cd);
		}


}
