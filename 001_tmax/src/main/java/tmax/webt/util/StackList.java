/*
 * A blocking object pool built on LinkedList. push appends at the tail and wakes all waiters.
 * Removal takes from the head when fair, giving FIFO order, or from the tail otherwise, giving
 * LIFO order. pop waits at most the timer's remaining time and pop2 waits without limit. An
 * interrupt clears the thread's flag and throws InterruptedException.
 */
package tmax.webt.util;

import java.util.LinkedList;

public class StackList extends LinkedList {
    private boolean fair;
    private int init = -1;
    
	public StackList( boolean fair )
	{
        this.fair = fair;
	}

    
    public synchronized void setProvisionPolicy( boolean fair ) {
        this.fair = fair;
	}


	public synchronized void push( Object o )
	{
		add( o );
		notifyAll();		
	}
	
	public synchronized void push( Object o, int init )
	{
	    this.init = init;
		add( o );
		notifyAll();
	}


	public synchronized Object pop2() throws InterruptedException
	{
		if(isEmpty())
            waitForInfinite();
        return removeObject();
	}
    

	/**
	 * Returns null if the list is still empty once the timer runs out. For example, a timer with 0
	 * remaining on an empty list returns null at once.
	 */
	public synchronized Object pop( WebtTimer timer ) throws InterruptedException
	{
        timer.elapsed();
		while( isEmpty() && timer.remaining() > 0 ) {
            waitFor( timer );
            timer.elapsed();
        }
		return removeObject();
	}
    

    public synchronized Object check()
	{
        return removeObject();
	}
    
    public synchronized boolean checkEmpty() {
        return isEmpty();
    }
    
    
    protected void waitForInfinite()
        throws InterruptedException
    {
        checkInterrupted();
        while( isEmpty() ) {
            wait();
            checkInterrupted();
        }
    }
	

    protected void waitFor(WebtTimer timer)
        throws InterruptedException
	{
        checkInterrupted();
        timer.elapsed();
        // The loop requires remaining() > 0 because wait(0) would block without limit.
        while( isEmpty() && timer.remaining() > 0 ) {
            wait( timer.remaining() );
            timer.elapsed();
            checkInterrupted();
        }
	}

    
    protected Object removeObject()
    {
        // A fair pool hands out the oldest entry, an unfair one the most recently pushed. An empty
        // list gives null.
        return isEmpty() ? null : fair ? removeFirst() : removeLast();
    }
    
    
    private void checkInterrupted()
        throws InterruptedException
    {
        if( Thread.interrupted() )
            throw new InterruptedException();
    }

    
    public String getPolicy()
    {
        return fair ? "FAIR" : "UNFAIR";
    }
    
    public boolean isInitCapacity(int init) {
        return size() == init;
    }
    
    public boolean isOverInitCapacity(int init) {
        return size() >= init;
    }
}
