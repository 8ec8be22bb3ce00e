/*
 * Checked exception that ExternalResourceProperty.validate throws for a rejected property.
 */
package tmax.jtmax.external;

public class InvalidPropertyException extends Exception {

	public InvalidPropertyException() {
	}

	public InvalidPropertyException(String cause) {
		super(cause);
	}

}
