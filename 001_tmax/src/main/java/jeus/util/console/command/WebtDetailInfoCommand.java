/*
 * Declares a concrete class that has no fields or methods.
 */
package jeus.util.console.command;

public class WebtDetailInfoCommand
{
}
