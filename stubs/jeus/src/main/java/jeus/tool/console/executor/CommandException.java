/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.tool.console.executor;

public class CommandException extends Exception {
  public CommandException(String message, Throwable cause) {
    super(message, cause);
  }
}
