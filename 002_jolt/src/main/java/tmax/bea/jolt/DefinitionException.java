/*
 * Unchecked exception with only a message, for definition errors.
 */
package tmax.bea.jolt;

public class DefinitionException extends RuntimeException
{
    public DefinitionException(String s)
    {
	super(s);
    }
}
