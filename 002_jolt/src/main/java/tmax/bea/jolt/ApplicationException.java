/*
 * Unchecked exception that carries an application return code and a related object, such as the
 * failing service, alongside its message.
 */
package tmax.bea.jolt;

public class ApplicationException extends RuntimeException
{
	private int urcode;
	private Object object;


	protected ApplicationException(int urcode, Object object, String s)
	{
		super(s);
		this.urcode = urcode;
		this.object = object;
	}

	public int getApplicationCode() {
		return urcode;
	}

	public Object getObject() {
		return object;
	}
}
