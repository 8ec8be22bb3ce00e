/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.transaction;

public class TMException extends Exception {
  public TMException(String message, Throwable cause) {
    super(message, cause);
  }
}
