/*
 * Abstract base for the transaction states. It stores an integer code and answers every capability
 * question and every transition with false, so a subclass enables exactly what it overrides.
 * toString maps the code to its constant name.
 */
package tmax.webt.transaction;

/**
 * Local transaction status class
 *
 */
public abstract class Status
{
	/**
	 * State codes returned by value() and switched on by LocalTransactionStatusHandler.
	 */
	public static final int STATUS_NOT_ACTIVE = 0;
	public static final int STATUS_READY = 1;
	public static final int STATUS_ACTIVE = 2;
	public static final int STATUS_ROLLBACK_ONLY = 3;
	public static final int STATUS_ROLLING_BACK = 4;
	public static final int STATUS_COMMITTING = 5;
	public static final int STATUS_COMMIT_TO_ROLLING_BACK = 6;
	
	/**
	 * Outcome codes handed to waiters; they reuse the numbers 0 to 2 but form a set separate from
	 * the state codes.
	 */
	public static final int RESULT_UNKNOWN = 0;
	public static final int RESULT_COMMITTED = 1;
	public static final int RESULT_ROLLEDBACK = 2;
	private int status;

	public Status(int status)
	{
		this.status = status;
	}

	public int value()
	{
		return status;
	}

	public boolean isBeginnable()
	{
		return false;
	}

	public boolean isServiceCallable()
	{
		return false;
	}

	public boolean isRollbackable()
	{
		return false;
	}

	public boolean isRollbackMarkable()
	{
		return false;
	}

	public boolean isCommittable()
	{
		return false;
	}

	public boolean isChangeableTo(Status status)
	{
		return false;
	}

	public String toString()
	{
		return getStatus(status);
	}

	public static String getStatus(int status)
	{
		switch(status)
		{
			case STATUS_NOT_ACTIVE: return "STATUS_NOT_ACTIVE";
			case STATUS_READY: return "STATUS_READY";
			case STATUS_ACTIVE: return "STATUS_ACTIVE";
			case STATUS_ROLLBACK_ONLY: return "STATUS_ROLLBACK_ONLY";
			case STATUS_ROLLING_BACK: return "STATUS_ROLLING_BACK";
			case STATUS_COMMITTING: return "STATUS_COMMITTING";
			case STATUS_COMMIT_TO_ROLLING_BACK: return "STATUS_COMMIT_TO_ROLLING_BACK";
			// An unknown code yields text such as "invalid transaction status 9".
			default: return "invalid transaction status " + status;
		}
	}
}
