/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.tool.console.executor;

/** Passed to every command run; the project commands do not read it. */
public class ConsoleContext {
}
