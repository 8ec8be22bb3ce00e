/*
 * Declares a serializable class that has no fields or methods.
 */
package jeus.tool.webadmin.page.JeusMonitoringJTCMonitoringService;

import java.io.Serializable;

public class RemoteDomainVO implements Serializable
{
}
