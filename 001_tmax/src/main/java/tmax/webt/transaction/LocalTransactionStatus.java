/*
 * Defines each local-transaction state as a singleton Status subclass. Each one enables only the
 * operations it overrides and names in isChangeableTo the states it may move to.
 * LocalTransactionStatusHandler asks these predicates before it swaps its current state.
 */
package tmax.webt.transaction;

public interface LocalTransactionStatus
{
	/**
	 * Transitions compare by reference, so only these constants match; the single way out of
	 * NOT_ACTIVE is READY.
	 */
	Status NOT_ACTIVE = new Status(Status.STATUS_NOT_ACTIVE)
	{
		public boolean isBeginnable()
		{
			return true;
		}

		public boolean isChangeableTo(Status status)
		{
			return status == READY;
		}
	};

	Status READY = new Status(Status.STATUS_READY)
	{
		public boolean isServiceCallable()
		{
			return true;
		}

		public boolean isRollbackMarkable()
		{
			return true;
		}

		public boolean isChangeableTo(Status status)
		{
			return status == NOT_ACTIVE || status == ACTIVE || status == ROLLBACK_ONLY;
		}
	};

	/**
	 * From ACTIVE a transaction moves to commit, to rollback, or to being marked rollback-only.
	 */
	Status ACTIVE = new Status(Status.STATUS_ACTIVE)
	{
		public boolean isCommittable()
		{
			return true;
		}

		public boolean isRollbackable()
		{
			return true;
		}

		public boolean isRollbackMarkable()
		{
			return true;
		}

		public boolean isChangeableTo(Status status)
		{
			return status == COMMITTING || status == ROLLING_BACK || status == ROLLBACK_ONLY;
		}
	};

	/**
	 * Allows a change to itself, so marking an already rollback-only transaction again succeeds.
	 */
	Status ROLLBACK_ONLY = new Status(Status.STATUS_ROLLBACK_ONLY)
	{
		public boolean isRollbackable()
		{
			return true;
		}

		public boolean isRollbackMarkable()
		{
			return true;
		}

		public boolean isChangeableTo(Status status)
		{
			return status == ROLLING_BACK || status == COMMIT_TO_ROLLING_BACK || status == ROLLBACK_ONLY;
		}
	};

	/**
	 * COMMITTING and ROLLING_BACK lead only back to NOT_ACTIVE, which the handler sets once an
	 * outcome arrives.
	 */
	Status COMMITTING = new Status(Status.STATUS_COMMITTING)
	{
		public boolean isChangeableTo(Status status)
		{
			return status == NOT_ACTIVE;
		}
	};

	Status ROLLING_BACK = new Status(Status.STATUS_ROLLING_BACK)
	{
		public boolean isChangeableTo(Status status)
		{
			return status == NOT_ACTIVE;
		}
	};

	/**
	 * Reached when a commit is refused on a rollback-only transaction; only a rollback can follow.
	 */
	Status COMMIT_TO_ROLLING_BACK = new Status(Status.STATUS_COMMIT_TO_ROLLING_BACK)
	{
		public boolean isRollbackable()
		{
			return true;
		}

		public boolean isChangeableTo(Status status)
		{
			return status == ROLLING_BACK;
		}
	};
}
