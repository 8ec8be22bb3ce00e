/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.management;

public class JeusManagementException extends Exception {
  public JeusManagementException(String message, Throwable cause) {
    super(message, cause);
  }
}
