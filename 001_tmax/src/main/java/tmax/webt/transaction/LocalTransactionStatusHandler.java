/*
 * Holds one connection's local transaction state and makes every state change under the handler's
 * monitor. Each check method first asks the current state whether the operation is allowed and
 * whether it may change to the requested state. If so, it switches and returns true; otherwise it
 * returns false, throws a WebtTXException, or waits. A commit or rollback that finds another one
 * under way waits on this handler until committed(), rolledback() or failed() records an outcome
 * and wakes the waiters.
 */
package tmax.webt.transaction;

import tmax.webt.WebtTXException;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;

public class LocalTransactionStatusHandler implements LocalTransactionStatus
{
	/**
	 * Always one of the LocalTransactionStatus constants; starts at NOT_ACTIVE.
	 */
	private Status status;
	private ResultHandler handler;
	private WebtConnectionID connectionID;
	
	public LocalTransactionStatusHandler(WebtConnectionID connectionID)
	{
		this.connectionID = connectionID;
		handler = new ResultHandler();
		status = NOT_ACTIVE;
	}
	
	public synchronized int getStatus()
	{
		return status.value();
	}
	
	public synchronized boolean checkBeginnable(Status change) throws WebtTXException
	{
		if(status.isBeginnable() && status.isChangeableTo(change))
		{
			status = change;
			// Clears the previous outcome so a waiter in the new transaction does not see a stale
			// result.
			handler.reset();
			return true;
		}

		switch(status.value())
		{
			// A begin while already READY returns false without throwing.
			case Status.STATUS_READY:
				return false;

			case Status.STATUS_ACTIVE:
			case Status.STATUS_ROLLBACK_ONLY:
			case Status.STATUS_ROLLING_BACK:
			case Status.STATUS_COMMITTING:
			case Status.STATUS_COMMIT_TO_ROLLING_BACK:
				throw new WebtTXException(MessageUtil.getText(connectionID,7010,status), -5);

			default:
				throw new WebtTXException(MessageUtil.getText(connectionID,7011,status), -8);
		}

	}

	public synchronized boolean checkServiceCallable(Status change) throws WebtTXException
	{
		// Only READY permits a service call, so only a READY state can switch here.
		if(status.isServiceCallable() && status.isChangeableTo(change))
		{
			status = change;
			return true;
		}

		switch(status.value())
		{
			case Status.STATUS_NOT_ACTIVE:
			case Status.STATUS_ACTIVE:
				return false;

			case Status.STATUS_ROLLBACK_ONLY:
			case Status.STATUS_ROLLING_BACK:
			case Status.STATUS_COMMITTING:
			case Status.STATUS_COMMIT_TO_ROLLING_BACK:
				throw new WebtTXException(MessageUtil.getText(connectionID,7012,status), -5);

			default:
				throw new WebtTXException(MessageUtil.getText(connectionID,7011,status), -8);
		}
	}

	public synchronized boolean checkCommittable(Status change, long remain) throws WebtTXException
	{
		if(status.isCommittable() && status.isChangeableTo(change))
		{
			status = change;
			return true;
		}

		switch(status.value())
		{
			case Status.STATUS_NOT_ACTIVE:
				throw new WebtTXException(MessageUtil.getText(connectionID,7017), -5);

			case Status.STATUS_READY:
				// A commit while READY ends the transaction as NOT_ACTIVE and returns false
				// instead of committing.
				status = NOT_ACTIVE;
				return false;

			case Status.STATUS_ROLLBACK_ONLY:
				// The state moves before the throw, so a later rollback from
				// COMMIT_TO_ROLLING_BACK is still allowed.
				status = COMMIT_TO_ROLLING_BACK;
				throw new WebtTXException(MessageUtil.getText(connectionID,7018), -5);

			case Status.STATUS_ROLLING_BACK:
			case Status.STATUS_COMMITTING:
			case Status.STATUS_COMMIT_TO_ROLLING_BACK:
				// Another completion is already under way; the caller waits up to remain
				// milliseconds and gets false only if it ended committed.
				handler.waitResult(Status.RESULT_COMMITTED, remain);
				return false;

			default:
				throw new WebtTXException(MessageUtil.getText(connectionID,7011,status), -8);
		}
	}

	public synchronized boolean checkRollbackable(Status change, long remain) throws WebtTXException
	{
		if(status.isRollbackable() && status.isChangeableTo(change))
		{
			status = change;
			return true;
		}

		switch(status.value())
		{
			case Status.STATUS_NOT_ACTIVE:
				throw new WebtTXException(MessageUtil.getText(connectionID,7017), -5);

			case Status.STATUS_READY:
				status = NOT_ACTIVE;
				return false;

			case Status.STATUS_ROLLING_BACK:
			case Status.STATUS_COMMITTING:
			case Status.STATUS_COMMIT_TO_ROLLING_BACK:
				handler.waitResult(Status.RESULT_ROLLEDBACK, remain);
				return false;

			default:
				throw new WebtTXException(MessageUtil.getText(connectionID,7011,status), -8);
		}
	}

	public synchronized boolean checkRollbackMarkable(Status change) throws WebtTXException
	{
		if(status.isRollbackMarkable() && status.isChangeableTo(change))
		{
			status = change;
			return true;
		}

		switch(status.value())
		{
			case Status.STATUS_NOT_ACTIVE:
				throw new WebtTXException(MessageUtil.getText(connectionID,7017), -5);

			case Status.STATUS_COMMITTING:
				throw new WebtTXException(MessageUtil.getText(connectionID,7019), -5);

			case Status.STATUS_ROLLING_BACK:
			case Status.STATUS_COMMIT_TO_ROLLING_BACK:
				return false;

			default:
				throw new WebtTXException(MessageUtil.getText(connectionID,7011,status), -8);
		}
	}

	public synchronized boolean changeStatus(Status change)
	{
		if(status.isChangeableTo(change))
		{
			status = change;
			return true;
		}

		return false;
	}

	public synchronized void failed()
	{
		// -7 matches no RESULT_ constant, so waiters fall into the default branch of waitResult
		// with message 7016.
		handler.notifyResult(-7);
		status = NOT_ACTIVE;
	}

	public synchronized void committed()
	{
		handler.notifyResult(Status.RESULT_COMMITTED);
		status = NOT_ACTIVE;
	}

	public synchronized void rolledback()
	{
		handler.notifyResult(Status.RESULT_ROLLEDBACK);
		status = NOT_ACTIVE;
	}

	public synchronized boolean isTransacted()
	{
		// Identity comparison: any state other than the NOT_ACTIVE constant counts as transacted.
		return status != NOT_ACTIVE;
	}

	public synchronized boolean isCleared()
	{
		return status == NOT_ACTIVE;
	}

	private class ResultHandler
	{
		private int result;
	
		/**
		 * Runs inside a synchronized method, so wait releases the handler's monitor and lets
		 * committed(), rolledback() or failed() run and notify. The method waits once; with
		 * timeout 0, Object.wait waits until notified. An interrupt is ignored and the result is
		 * checked as it stands, so a timeout leaves RESULT_UNKNOWN and throws message 7013.
		 */
		private void waitResult(int expect, long timeout) throws WebtTXException
		{
			
			try
			{
				LocalTransactionStatusHandler.this.wait(timeout);
			}
			catch(InterruptedException e) { }

			if(result == expect)  return;

			switch(result)
			{
				case Status.RESULT_UNKNOWN:
					throw new WebtTXException(MessageUtil.getText(connectionID,7013), -7);
				case Status.RESULT_COMMITTED:
					throw new WebtTXException(MessageUtil.getText(connectionID,7015), -9);
				case Status.RESULT_ROLLEDBACK:
					throw new WebtTXException(MessageUtil.getText(connectionID,7014), -2);
				default:
					throw new WebtTXException(MessageUtil.getText(connectionID,7016, String.valueOf(result)), -8);
			}
		}

		private void notifyResult(int result)
		{
			this.result = result;

			LocalTransactionStatusHandler.this.notifyAll();
		}

		private void reset()
		{
			this.result = Status.RESULT_UNKNOWN;
		}
	}
}
