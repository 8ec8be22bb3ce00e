/* Stand-in for the application-server host API (jeus.*): only the members the project calls. */
package jeus.management.j2ee.statistics;

/** Value-object form of a StatsHolder. */
public class StatsImpl implements java.io.Serializable {
}
