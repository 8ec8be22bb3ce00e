/*
 * Base for Jolt requests. It keeps the Session passed at construction plus the priority and
 * no-timeout flag set through setters, and leaves the name and request type to subclasses.
 */
package tmax.bea.jolt;

/**
 * Base class for requests made through a Jolt session.
 */
public abstract class JoltRequest implements Request{
	
	private Session session;
	private int priority;
	private boolean noTimeout = false; 
	
	protected JoltRequest(Session session) {
		this.session = session;
	}	
	
	@Override
	public void setRequestPriority(int i) {
		this.priority = i;
	}

	public void setNoTimeOut(boolean v) {
		noTimeout = v;
	}
	
	@Override
	public abstract String getName();
	@Override
	public abstract int getRequestType();
}
