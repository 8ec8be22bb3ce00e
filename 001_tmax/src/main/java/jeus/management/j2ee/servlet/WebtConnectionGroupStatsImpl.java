/*
 * Statistics holder for a Webt connection pool: the constructor registers three count statistics
 * under the name constants, and each getter fetches one back by that name and casts it.
 */
package jeus.management.j2ee.servlet;

import jeus.management.j2ee.statistics.CountStatisticHolder;
import jeus.management.j2ee.statistics.StatsHolder;
import jeus.management.j2ee.statistics.StatsImpl;

public class WebtConnectionGroupStatsImpl extends StatsHolder
	implements WebtConnectionGroupStats {
	
	/**
	 * These names are the keys used both by setStatistic in the constructor and by the getters, so
	 * renaming a constant changes both at once.
	 */
	public static final String TOTAL_CONNECTION_COUNT = "TotalConnectionCount";
	public static final String FREE_CONNECTION_COUNT = "FreeConnectionCount";
	public static final String USED_CONNECTION_COUNT = "UsedConnectionCount";
	
	public WebtConnectionGroupStatsImpl() {
		CountStatisticHolder stat;
		stat = new CountStatisticHolder(TOTAL_CONNECTION_COUNT, "count",
				"the number of connections in webt connection pool");
		setStatistic(stat);
		
		stat = new CountStatisticHolder(FREE_CONNECTION_COUNT, "count",
				"the number of free connections in webt connection pool");
		setStatistic(stat);
		
		stat = new CountStatisticHolder(USED_CONNECTION_COUNT, "count",
				"the number of in-use connections in webt connection pool");
		setStatistic(stat);
	}
	
	public CountStatisticHolder getTotalConnectionCount() {
		// The cast holds because the constructor stores a CountStatisticHolder under each of the
		// three names.
		return (CountStatisticHolder) getStatistic(TOTAL_CONNECTION_COUNT);
	}
	
	public CountStatisticHolder getFreeConnectionCount() {
		return (CountStatisticHolder) getStatistic(FREE_CONNECTION_COUNT);
	}
	
	public CountStatisticHolder getUsedConnectionCount() {
		return (CountStatisticHolder) getStatistic(USED_CONNECTION_COUNT);
	}

	// no value object is provided
	public StatsImpl toValueObject() {
		return null;
	}

}
