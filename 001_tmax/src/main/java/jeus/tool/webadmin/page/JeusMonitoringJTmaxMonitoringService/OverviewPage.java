/*
 * Declares an abstract class that has no fields or methods.
 */
package jeus.tool.webadmin.page.JeusMonitoringJTmaxMonitoringService;

public abstract class OverviewPage
{
}
