/*
 * A process-wide singleton that coordinates the Tuxedo gateway. It keeps the local domain, the
 * remote domains by name, the cluster table, maps from service names to domain names, and counters
 * for transactions and per-service calls. init must run before getManager returns anything.
 * start(table) stores the remote domains and starts a STARTUP thread that schedules each domain
 * and then starts the local listener; if an alive interval was set, it also starts a daemon that
 * pings every remote domain. The service maps are double-buffered through initNewServiceInfo, add
 * or addRemoteService with isNew true, and then changeNewServiceInfo.
 */
package tmax.jtc;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import tmax.common.util.logging.Journal;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.jeus.TuxXAResource;
import tmax.jtmax.engine.JeusServices;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtTimer;

public class TuxedoManager implements Runnable{

	public static final int SUCCESS = 0;
    public static final int FAIL = -1;
    public static final int NOT_ACTIVE = -2;
    
	/**
	 * Set by init, so getManager returns null before the first init, and a later init replaces the
	 * instance.
	 */
	private static TuxedoManager singleton;
	
	private TuxedoLocalDomain local;
	/**
	 * Stays null until start, so run, shutdown, getDomainNames and the plain-name path of
	 * getDomain need start to have run first.
	 */
	private Map	domains;
	
	/**
	 * services and remoteServices both map a service name to a domain name; getServiceDomain
	 * checks services first.
	 */
	private Map services;
	private Map remoteServices;
	/**
	 * Both staging maps stay null until initNewServiceInfo, so isNew additions before that call
	 * fail.
	 */
	private Map newServices;
	private Map newRemoteServices;
    private Map clusters;              /* Cluster List    */
    private String defaultDomain;
     
    private Timer timer;
    
    //monitoring to commit count
    private int prepare = 0;
    private int commit = 0;
    private int rollback = 0;
    
    //monitoring to call count
 	private Map callCount;
 	
 	//monitoring to remote domain call
 	private String pingSvcname;
	private int aliveInterval = 0;
	private int timeout = -1;
	private Journal logger;
	/**
	 * Volatile so the alive monitor thread sees the flag that shutdown sets.
	 */
	private volatile boolean aliveStopped = false;
	
	public static TuxedoManager init(TuxedoLocalDomain local) {
		return singleton = new TuxedoManager(local);
	}
	
	/**
	 * The interval is in seconds, because the monitor multiplies it by 1000. A value of 0 or less
	 * starts no monitor. It takes effect only if called before start.
	 */
	public void setAliveMonitor(String svcname, int aliveInterval, int timeout){
		this.pingSvcname = svcname;
		this.aliveInterval = aliveInterval;
		this.timeout = timeout;
	}
	
	public void setAliveInterval(int aliveInterval) {
	}
	
	public static TuxedoManager getManager() {
		return singleton;
	}
	
	/** 
	 * domain Name를 가지고 clustering domain 인지 확인.
	 */
	public boolean hasDomainName(String dmname) {
	    return clusters.containsKey(dmname);
	}	
	
	/**
	 * Return Map of outside service table
	 * key(service name) -> value(domain name)
	 * 
	 * @return Map of remote service table
	 */
	public Map getRemoteServiceTable() {
	    return remoteServices;
	}
	
	/**
	 * Return Map of cluster table 
	 * key(domain name) -> value(TuxedoClusteredDomainInfo) 
	 */
	public Map getClusterTable() {
	    return clusters;
	}
	
	private TuxedoManager(TuxedoLocalDomain local) {
		this.local = local;
		
		services = new Hashtable();
		remoteServices = new Hashtable();
		clusters = new Hashtable();
		
		// A daemon timer, so tasks still waiting in schedule do not keep the JVM alive.
		this.timer = new Timer(true);
		
		this.logger = WebtLogger.getLogger(
		        local.getDomainName());
		
		callCount = new HashMap();
	}
  
	public TuxedoLocalDomain getLocalDomain() {
		return local;
	}

	public String getLocalDomainName() {
		return local.getDomainName();
	}
	
    public int getTpTimeout() {
        return local.getTpTimeout();
    }        
    
    public int getTxTimeout() {
        return local.getTxTimeout();
    }

    public int getReadTimeout() {
        return local.getReadTimeout();
    }    
    
    public int getBufferSize() {
        return local.getBufferSize();
    }
    
    // for ClusterList
    public void setDefaultRemote(String dm) {
        defaultDomain = dm;
    }
    
	/**
	 * Set Cluster List  
	 */
    public void setClusterList(TreeMap val) {
        clusters = (Map)val;
    }
    
    public int getClusteringCount(String dmname) {
        TuxedoClusteredDomainInfo cinfo = (TuxedoClusteredDomainInfo)clusters.get(dmname);
        // A name that is not a cluster gives 0, not an exception.
        if(cinfo == null) return 0;
        return cinfo.getRemoteList().size();
    }    
    
	/**
	 * Start Tuxedo Manager
	 *
	 * @param table remote domains keyed by domain name
	 */
	public void start(TreeMap table) {
		this.domains = table;
		
		// A default is guessed only when none was set and there is exactly one remote domain. With
		// table {"B"}, defaultDomain becomes "B"; with two domains it stays null, and
		// getServiceDomain then returns null for unmapped services.
		if(this.defaultDomain == null) {
		    if(table.size() == 1) this.defaultDomain = (String) table.firstKey();
		}
		
		// Scheduling runs on its own thread so that start returns at once.
		Thread thread = new Thread(this, "STARTUP");
		thread.start();
		
		if(aliveInterval > 0){
			aliveStopped = false;
			Thread aliveMonitorThread = new Thread(
					new TuxedoAliveMonitor(pingSvcname, aliveInterval, timeout), "ALIVEMONITOR");
			aliveMonitorThread.setDaemon(true);
			aliveMonitorThread.start();
		}
	}
  
	public void run() {
		Iterator it = domains.values().iterator();
		while (it.hasNext()) {
			TuxedoRemoteDomain domain = 
			    (TuxedoRemoteDomain)it.next();
			
			// The manager is attached before scheduling begins.
			domain.setManager(this);
			domain.scheduleAll(true, false);
		}
			
		// The listener starts only after every remote domain has been scheduled.
		local.startListen();
	} 
  
	public TuxedoRemoteDomain getDomain(String domainName) throws WebtException  {
	    return this.getDomain(domainName, null);
	}
		
    public TuxedoRemoteDomain getDomain(String domainName, String serviceName) throws WebtException {
        // Cluster names take precedence: a name found in both tables resolves through the cluster
        // info, using serviceName to pick a member.
        if( (clusters!=null) && (clusters.containsKey(domainName)) ){
        	// clustered domain(s)
            Object obj = clusters.get(domainName);
            if(obj == null || (obj instanceof TuxedoClusteredDomainInfo == false)) {
                throw new WebtException("Invalid cluster object [expect:TuxedoClusteredDomainInfo, object:"+obj+"]");
            }
            TuxedoClusteredDomainInfo  cinfo = (TuxedoClusteredDomainInfo)obj;
            return cinfo.getRemoteDomain(domains, serviceName);
        }
        else{
        	// simple name domain
            TuxedoRemoteDomain info = (TuxedoRemoteDomain) domains.get(domainName);
            // An unknown plain name gives null rather than an exception, and the listener uses
            // that null to reject a connection.
            if(info == null) {
                return null;
            }
            else {
                return info;
            }
        }
    }
		
	public void outboundComplete(TuxedoXid jxid, int opcode) {
	    
	    int decision = jxid.getDecision();
        
	    // A mismatch between JEUS's decision and Tuxedo's opcode is only logged, and only when
	    // level 700 is loggable.
	    if(opcode != decision) {
	        
	        if(logger.isLoggable(700)) {
                
                // transaction decision is different
                logger.log("*** HEURISTIC DECISION BY TUXEDO ***");
                logger.log("check transaction : " + jxid);
                logger.log("jeus : " + decision + " , tuxedo : " + opcode);
                
            }
            
        }
        
	}

    /**
     * recover process. recover orphan transaction
     */
	public boolean outboundRecover(TuxedoRemoteDomain domain, TuxedoXid jxid) {
	    
	    // Returns true whatever recover does, unless recover throws.
	    domain.recover(jxid);
        return true;
        
	}
	
	public void shutdown() {
		// The flag is set first so the monitor leaves at its next check, then each remote domain
		// is shut down.
		aliveStopped = true;
		Iterator it = domains.values().iterator();
		
		while(it.hasNext()) {
			TuxedoRemoteDomain info = (TuxedoRemoteDomain) it.next();
			info.shutdown();
		}
	}
	
	public String getDomainInfo(String domainName) throws WebtException {
	    
	    if(domainName.equals(local.getDomainName())) 
	        return local.toString();
	    
		// A cluster name resolves through getDomain to one member domain.
		return getDomain(domainName).toString();
		
	}
	
	public String[] getDomainNames() {
	    
	    // The array has one extra slot for the local name, which comes first. For remote domains
	    // {"A","B"} the result is [local, "A", "B"], in the map's iteration order.
	    String[] names = new String[domains.size() + 1];
		int i=0;
		
		// local domain
		names[i] = local.getDomainName();
		
		// remote domains
		for(Iterator it = domains.keySet().iterator(); it.hasNext(); ) {
			
		    names[i + 1] = (String) it.next();;
			i++;
			
		}
		
		return names;
		
	}
	
	public TuxedoXid[] getActiveTransactions(String domainName) {
	    
		Object domain = domains.get(domainName);
		if( domain == null ) return new TuxedoXid[0];
		
		TuxedoRemoteDomain remoteDomain = (TuxedoRemoteDomain)domain;
		return remoteDomain.getActiveOutboundJxids();

	}
	
	public int commitTransaction(String domainName, TuxedoXid xid) {
	    
        Object domain = domains.get(domainName);
        // An unknown domain gives NOT_ACTIVE, the same result as an xid that is not active.
        if( domain == null ) return NOT_ACTIVE;
        
        TuxedoRemoteDomain remoteDomain = (TuxedoRemoteDomain)domain;
        TuxXAResource resource = new TuxXAResource(remoteDomain);
        
        //check xid status
        if(remoteDomain.checkActiveOutboundJxid(xid)) {
            try {
                resource.commit(xid, false);
                return this.SUCCESS;
            }
            catch(Throwable xae) {
                // Any Throwable from the commit is reduced to FAIL, and the cause is dropped.
                return FAIL;
            }
        } else {
            return NOT_ACTIVE;
        }
        
	}
	
	public int rollbackTransaction(String domainName, TuxedoXid xid) {
	    
        Object domain = domains.get(domainName);
        // Follows the same result rules as commitTransaction, but calls rollback.
        if( domain == null ) return NOT_ACTIVE;
		
		TuxedoRemoteDomain remoteDomain = (TuxedoRemoteDomain) domain;
		TuxXAResource resource = new TuxXAResource(remoteDomain);

		//check xid status
		if(remoteDomain.checkActiveOutboundJxid(xid)) {
		    try{
		        resource.rollback(xid);
		        return this.SUCCESS;
		    }
		    catch(Throwable xae) {
		        return FAIL;
		    }
		} else {
		    return NOT_ACTIVE;
		}
		
	}
	
	public void add(String svcName, String domainName, boolean isNew) {
		if (isNew) {
			newServices.put(svcName, domainName);
		} else {
			services.put(svcName, domainName);
		}
	}
	
	public void addRemoteService(String svcName, String domainName, boolean isNew) {
		if (isNew) {
			newRemoteServices.put(svcName, domainName);
		} else {
			remoteServices.put(svcName, domainName);
		}
	}
	
	/** 
	 * Remote service 를 처리할 Domain이름을 돌려준다
	 * 등록된 시스템에 없으면 DefaultRemote를 돌려준다.
	 */
	public String getServiceDomain(String svcname) {
	    // For a sample mapping, if services holds SVC1 mapped to A and remoteServices holds SVC2
	    // mapped to B, then SVC1 gives A, SVC2 gives B and SVC3 gives defaultDomain. defaultDomain
	    // may be null.
	    String dmname = (String) services.get(svcname);
	    if(dmname == null) {
	        dmname = (String) remoteServices.get(svcname);
	        if(dmname == null) {
	            return defaultDomain;
	        }
	        else {
		        return dmname;	            
	        }
	    }
	    else {
	       return dmname;        
	    }
	}	
	
	public void schedule(TimerTask connector, long timeout) {
		// A one-shot task run on the shared daemon timer after timeout milliseconds.
		timer.schedule(connector, timeout);
	}
    
	public String configuration() {
		return null;
	}
	
	public Map getDomains() {
		return domains;
	}
	
    //monitoring to commit count
	synchronized public void addPrepare() { prepare++; }
    synchronized public void addCommit() { commit++; }
    synchronized public void addRollback() { rollback++; }
   	public int getPrepare() { return prepare; }
   	public int getCommit() { return commit; }
   	public int getRollback() { return rollback; }
   	
   	// mode 0 registers the service, 1 counts a call, anything else counts a failure
   	synchronized public void addCallCount(String svcname, int mode) { 
   		// Each value is int[]{calls, failures}. Updates store a new array instead of changing the
   		// old one. Mode 0 keeps any existing counts. Example: mode 0, mode 1, mode 1, then mode 2
   		// gives {2,1}.
   		int[] count = (int[])callCount.get(svcname);
   		if(count == null) {
   			count = new int[] {0,0};
   		}
   		if(mode == 0) {
   			callCount.put(svcname, count);
   		}
   		else if( mode == 1) {
   			callCount.put(svcname, new int[] {count[0]+1, count[1]});
   		}
   		else {
   			callCount.put(svcname, new int[] {count[0], count[1]+1});
   		}
   		
   	}
   	
   	synchronized public int getCallCount(String svcname) { 
   		int[] ret = (int[])callCount.get(svcname);
   		if(ret == null) return 0;
   		return ret[0]; 
   	}

   	synchronized public int getFailCount(String svcname) { 
   		int[] ret = (int[])callCount.get(svcname);
   		if(ret == null) return 0;
   		return ret[1]; 
   	}
   	   	
	/****
	 *  for Monitoring MBean
	 *  
	 */   	
	synchronized public HashMap getCallCountMap() { 
		// The copy is shallow, but stored arrays are never modified after insertion, so the
		// snapshot keeps the counts as they were at this call.
		return new HashMap(callCount); 
   	}

	public Journal getLogger() {
		return logger;
	}
   	
   	private class TuxedoAliveMonitor implements Runnable{

   		private long interval;
   		private String svcname;
   		private WebtTimer timer;
   		private int timeout;

   		public TuxedoAliveMonitor(String svcname, int interval, int timeout){
   			this.svcname = svcname;
   			// Converts the interval from seconds to milliseconds.
   			this.interval = interval * 1000;
   			this.timer = new WebtTimer();
   			this.timeout = timeout;
   		}

   		public void run() {
   			while(!aliveStopped){
   				// Each ping round comes after a full interval, so the first ping happens one
   				// interval after start.
   				timer.start(interval);
   				while(timer.remaining() > 0){
   					timer.elapsWhile(interval);
   				}
   				// Checks again after the wait, so a shutdown during the wait skips the round.
   				if(aliveStopped)
   					break;

   				Iterator it = domains.keySet().iterator();
   				while(it.hasNext()) {
   				    String domainName = (String)it.next();
   				    TuxService pingService = new TuxService(domainName, svcname);
   					try {
   						TuxBuffer buf = pingService.createStringBuffer();
   						// The ping sends a one-character string to the configured service in each
   						// remote domain.
   						buf.setString("a");
   						
   						logger.debug(domainName + " ping start. timeout : " + timeout);
   						pingService.tpcall(buf, timeout);
   					}catch(WebtException we) {
   						// only these TP errors mark the domain as unreachable
   						if(we.getTPError() == 13 || we.getTPError() == 28){
   							logger.debug(domainName + " ping failed.");
   							TuxedoRemoteDomain domain = (TuxedoRemoteDomain) domains.get(domainName);
   							domain.closed();
   						}else logger.debug(domainName + " ping success.");
   					}
   					catch(Throwable th) {
   						// Other failures are logged with the domain name, and the domain is not
   						// marked closed.
   						logger.info(MessageUtil.getText(domainName, 8607), th);
   					}
   				}
   			}
   		}
   	}
    
    public void initNewServiceInfo() {
    	newRemoteServices = new Hashtable();
    	newServices = new Hashtable();
    }
    
    public void changeNewServiceInfo() {
    	// The active maps are replaced one after the other, not together.
    	remoteServices = newRemoteServices;
    	services = newServices;
    }
    
    public String[] getClusterDomainNames() {
        String[] result = new String[0];

        // Returns an empty array if the cluster table is null.
        if (clusters != null) 
            result = (String[])clusters.keySet().toArray(new String[0]);

        return result;
    }
 
    /**
     * Registers every local bean and EJB service with mode 0, so new names start at {0,0} and
     * existing counts are kept.
     */
    public void initJeusSvcMBean() {
		JeusServices svcs = getLocalDomain().getServices();
		
		for(int i=0;i<svcs.getBeansServiceList().length;i++){
			addCallCount(svcs.getBeansServiceList()[i].getServiceName(), 0);
		}
		
		for(int i=0;i<svcs.getEJBServiceList().length;i++){
			addCallCount(svcs.getEJBServiceList()[i].getServiceName(), 0);
		}
    }
    
    public String servicestoString(){
    	
    	StringBuffer result = new StringBuffer();
    	
    	result.append("\n");
    	
    	result.append("\t>>>>> Tuxedo Outbound Service(s) <<<<<\n");
    	
		// services is listed before remoteServices. A name found in both maps is printed and
		// counted twice.
		Map[] svcMap = {services, remoteServices};
		int count = 0;
		
		for (int i=0; i<svcMap.length; i++) {
			Iterator keys = svcMap[i].keySet().iterator();
			while(keys.hasNext()) {
				String svcName = (String) keys.next();
				String domainName = (String) svcMap[i].get(svcName);
				result.append("\t" + svcName + "\t:" + domainName +"\n");
				
				count++;
			}
		}
		
		result.append("\t>>>>> count : "+count+" <<<<<\n");
		
		return result.toString();
    }
    
    /* Domain id의 Acall 재시도 여부 설정  */        
    public boolean isAcallRetry(String dmname) {
        TuxedoClusteredDomainInfo  cinfo = (TuxedoClusteredDomainInfo)clusters.get(dmname);
        
        // A domain that is not a cluster never retries.
        if(cinfo == null) return false;
        else return cinfo.isAcallRetry();
    }
}
