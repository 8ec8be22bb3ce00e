/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.external;

public class ResourcePropertyInfo implements java.io.Serializable {
}
