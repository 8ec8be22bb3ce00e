/*
 * Creates a Journal logger for the given name.
 */
package tmax.common.util.logging;

public interface JournalFactory {
    Journal createLogger(String name);
}
