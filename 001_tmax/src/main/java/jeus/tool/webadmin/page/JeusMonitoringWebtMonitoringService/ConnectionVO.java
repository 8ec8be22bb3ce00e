/*
 * Declares a serializable class that has no fields or methods.
 */
package jeus.tool.webadmin.page.JeusMonitoringWebtMonitoringService;

import java.io.Serializable;

public class ConnectionVO implements Serializable {
}
