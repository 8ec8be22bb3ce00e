package tmax.jtmax.descriptor;

/**
 * A service description that cannot be used, e.g. a beans-service class that is no JtmaxService.
 */
public class DescriptorException extends Exception {

	public DescriptorException() {
	}
}
