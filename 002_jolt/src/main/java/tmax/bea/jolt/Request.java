/*
 * Package-private interface for named requests; SERVICE and QUEUE are request type codes.
 */
package tmax.bea.jolt;

interface Request
{
	String getName();
	
	int getRequestType();

	void setRequestPriority (int priority);
	
	int SERVICE = 7;
	int QUEUE = 8;
	
}
