/*
 * Declares an abstract class that has no fields or methods.
 */
package jeus.tool.webadmin.page.JeusMonitoringJTCMonitoringService;

public abstract class RemotePage
{
}
