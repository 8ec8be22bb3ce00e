/*
 * Declares a serializable class that has no fields or methods.
 */
package jeus.tool.webadmin.page.JeusMonitoringJTmaxMonitoringService;

import java.io.Serializable;

public class JTmaxAdminVO implements Serializable
{
}
