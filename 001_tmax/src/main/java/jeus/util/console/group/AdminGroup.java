/*
 * Declares an empty class with no fields or methods.
 */
package jeus.util.console.group;

public class AdminGroup {
}
