/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.external;

public class InvalidPropertyException extends Exception {
  public InvalidPropertyException(String message) {
    super(message);
  }
}
