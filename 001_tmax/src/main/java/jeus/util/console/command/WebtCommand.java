/*
 * Declares an abstract class that has no fields or methods.
 */
package jeus.util.console.command;

public abstract class WebtCommand
{
	
}
