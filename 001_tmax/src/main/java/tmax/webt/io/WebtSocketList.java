/*
 * Keeps a synchronized, ordered list of WebtSocket connections together with two cursor indexes,
 * nextIndex and currIndex, which both start at -1. Adding a socket wakes every thread blocked in
 * waitUntilAdd.
 */
package tmax.webt.io;

import java.util.Iterator;
import java.util.Vector;

class WebtSocketList
{
	private Vector sockets;	
	private int nextIndex = -1;
	private int currIndex = -1;

	public WebtSocketList() 
	{
		sockets = new Vector();
	}

	public synchronized void addWebtSocket(WebtSocket socket) 
	{
		sockets.add(socket);
		this.notifyAll();
	}

	public synchronized WebtSocket getLastWebtSocket() 
	{
		if(sockets.size() == 0)
		    return null;
		int lastIndex = sockets.size() - 1;
		// Returns null on an empty list instead of throwing.
		return (WebtSocket)(WebtSocket)sockets.get(lastIndex);
	}

	public synchronized void removeFirst() 
	{
		// Vector.remove(0) throws ArrayIndexOutOfBoundsException when the list is empty.
		sockets.remove(0);
	}

	public synchronized Iterator getIterator()
	{
		return sockets.iterator();
	}

	public synchronized int getSize()
	{
		return sockets.size();
	}

	public synchronized void remove(WebtSocket socket) 
	{
		sockets.remove(socket);
	}

	public synchronized void waitUntilAdd()
	{
		try{
			// Returns after any add, on interrupt (the thread's interrupt flag is restored), or
			// spuriously. It does not check that the list actually grew.
			this.wait();
		}catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	public synchronized int getNextIndex()
	{
		return this.nextIndex;
	}

	public synchronized void setNextIndex(int nextIndex)
	{
		this.nextIndex = nextIndex;
	}

	public synchronized int  getCurrIndex()
	{
		return this.currIndex;
	}

	public synchronized void setCurrIndex(int currIndex)
	{
		this.currIndex = currIndex;
	}

	public synchronized boolean isNextConn()
	{
		// True only when nextIndex is ahead of currIndex. With both at their initial -1, it
		// returns false.
		if(nextIndex> currIndex) return true;
		else return false;
	}

	public synchronized String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append("nextIndex("+nextIndex+"):");
		result.append("currIndex("+currIndex+"):");

		Iterator it = sockets.iterator();
		while(it.hasNext())
		{
			result.append("socket("+it.next()+"):");
		}    
		return result.toString();
	}

}
