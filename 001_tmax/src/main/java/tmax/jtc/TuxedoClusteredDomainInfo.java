/*
 * Holds one clustered domain's ordered list of remote domain names and picks one per call, by
 * round robin or by lowest running request count. Both pickers share the index cursor. A candidate
 * must be in the supplied map, report status 3, and be available for the service given noentTime.
 * When none qualifies, null is returned and logged.
 */
package tmax.jtc;

import java.util.ArrayList;
import java.util.Map;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtLogger;

public class TuxedoClusteredDomainInfo 
{
	String domainName;
	/**
	 * Entries must be String keys into the domains map. Any other object makes a picker throw
	 * WebtException.
	 */
	ArrayList remoteList;    
	int loadbalancing;
	/**
	 * Holds the next list position to try. It is shared by both pickers and wraps to 0 when it
	 * reaches the list size.
	 */
	int index;

	Journal logger;
	long noentTime;
	boolean acallRetry;
	
	public static final int ROUND_ROBIN 	      = 0;
	public static final int LEAST_RUNNING_REQUEST = 1;

	public TuxedoClusteredDomainInfo( String domainName, ArrayList remoteList, 
									int loadbalancing, long noentTime, boolean acallRetry)
	{
		this.domainName = domainName;
		this.remoteList = remoteList;
		this.loadbalancing = loadbalancing;
		index = 0;
		logger = WebtLogger.getLogger(TuxedoManager.getManager().getLocalDomainName());
		this.noentTime = noentTime;
		this.acallRetry = acallRetry;
		
	}

	public ArrayList getRemoteList()
	{
		return remoteList;
	}

	public String toString()
	{
		String loadbalancing; 
		if( this.loadbalancing == ROUND_ROBIN )
			loadbalancing = "Round-robin";
		else
			loadbalancing = "Least running request";

		return "remoteList : " + remoteList + " LoadBalancing : " + loadbalancing +
			" noentry time : " + noentTime;

           
	}

	public TuxedoRemoteDomain getRemoteDomainByRoundRobin( Map domains, String serviceName )
	{

		int size = remoteList.size();
		TuxedoRemoteDomain domain = null;
		Object obj = null;

		// Scans at most size entries starting at index. For example, with 3 domains and index 2,
		// it tries 2, 0, 1; if it picks 0, index is left at 1 for the next call.
		for( int i=0; i < size; i++ ) {
			if( index >= size ) index =0;
			obj = remoteList.get(index);
			if(!(obj instanceof String)) {
				throw new WebtException("Invalid remote list object [[expect:String, object:" +  obj + "]");
			}
			domain = (TuxedoRemoteDomain)domains.get((String) obj );
			if( domain != null && domain.getStatus() == 3 )
				if(domain.getAvailable(serviceName, noentTime) ) {
					index++;
					return domain;
				}

			index++;
		}

		return null;

	}


	public TuxedoRemoteDomain getRemoteDomainByLeastRunningRequest( Map domains, String serviceName )
	{

		int size = remoteList.size();
		int mincall = Integer.MAX_VALUE;
		Object obj = null;
		TuxedoRemoteDomain resultDomain = null;
		TuxedoRemoteDomain domain = null;

        // Visits every entry once, so the cursor ends where it started, modulo size. The strict <
        // keeps the earliest visited domain on ties: counts 2, 1, 1 from index 0 pick the second
        // entry.
        for( int i = 0; i < size; i++) {
            if( index >= size ) index =0;
            obj = remoteList.get(index);
            if(!(obj instanceof String)) {
                throw new WebtException("Invalid remote list object [expect:String, object:" +  obj + "]");
            }
            domain = (TuxedoRemoteDomain)domains.get((String)obj);
            if( domain != null && domain.getRunningRequestCount() < mincall && domain.getStatus() == 3 ) {
				if( domain.getAvailable(serviceName, noentTime) ) {
					mincall = domain.getRunningRequestCount();
					resultDomain = domain;
				}
			}

            index++;
        }

        if( resultDomain != null )
            return resultDomain;

		return null;

	}


	/**
	 * Synchronized so concurrent callers do not interleave updates to index. An unknown
	 * loadbalancing value throws WebtServiceException.
	 */
	public synchronized TuxedoRemoteDomain getRemoteDomain( Map domains, String serviceName )
	{
		TuxedoRemoteDomain resultDomain = null;
		if ( this.loadbalancing == ROUND_ROBIN ) {

			resultDomain = getRemoteDomainByRoundRobin( domains, serviceName );

		} else if( this.loadbalancing == LEAST_RUNNING_REQUEST ) {

			resultDomain = getRemoteDomainByLeastRunningRequest( domains, serviceName );

		} else {

			throw new WebtServiceException("not available load balancer : " + domainName );

		}

		if( resultDomain == null )
			logger.log("not available remote domain for clustered domain : " + domainName );

		return resultDomain;
	}

	public boolean isAcallRetry()
	{
		return acallRetry;
	}

}
