/*
 * Declares an abstract class that has no fields or methods.
 */
package jeus.tool.webadmin.page.JeusMonitoringWebtMonitoringService;

public abstract class OverviewPage {
}
