/*
 * Holds the local domain's inbound side: registries of the bean and EJB services it offers, the
 * FML field table used for buffers, and executors for inbound work. startListen starts a
 * TuxedoLocalListener thread that hands accepted sockets to remote domains. Service registries are
 * double-buffered: call initNewJeusServiceInfo to create an empty staging registry, fill it with
 * addService(..., true), then call changeNewJeusServiceInfo to make it the set that getService,
 * getServices and configuration read. The FML table comes either from a class loaded by name
 * (setFMLTable) or from a field file (setFMLTableFromFile), and whichever runs last wins.
 */
package tmax.jtc;

import java.lang.reflect.Method;

import tmax.jtc.util.TuxFieldGen;
import tmax.jtc.util.TuxFieldTable;
import tmax.jtmax.JtmaxService;
import tmax.jtmax.descriptor.BeansServiceDescriptor;
import tmax.jtmax.descriptor.EJBServiceDescriptor;
import tmax.jtmax.engine.JeusServices;
import tmax.jtmax.util.concurrent.JTmaxPooledExecutor;
import tmax.jtmax.util.concurrent.PooledExecutor;
import tmax.webt.WebtException;
import tmax.webt.util.DefaultExecutor;
import tmax.webt.util.Executor;
import tmax.webt.util.Utility;

public class TuxedoLocalDomain extends TuxedoDomain {

	/**
	 * Active registry read by getService, getServices and configuration; changeNewJeusServiceInfo
	 * replaces it wholesale.
	 */
	private JeusServices services;
	/**
	 * Staging registry; it stays null until initNewJeusServiceInfo runs.
	 */
	private JeusServices newServices;
    private TuxFieldTable table;
    private Executor executor = new DefaultExecutor();
    /**
     * Stays null unless poolSize is above 1, and executeWorkPool checks for that.
     */
    private PooledExecutor poolExecutor = null;
    private String localIpAddress;
    private int localPortNo;
    
    /**
     * These three settings are not used here; startListen passes them unchanged to the listener.
     */
    private int logging = 0;
    private int loggingStart = 0;
    private int loggingEnd = Integer.MAX_VALUE;
    
    public TuxedoLocalDomain(String domainName, 
            int buffer, 
            int timeout, 
            int txTimeout,
            int readTimeout, 
            int poolSize, 
            String localIpAddress, 
            int localPortNo,
            int logging,
            int loggingStart,
            int loggingEnd) {
        
        super(domainName, buffer, timeout, txTimeout, readTimeout);
        
        services = new JeusServices();
        
        // A poolSize of 0 or 1 creates no pool, so executeWorkPool returns false and queues
        // nothing.
        if(poolSize > 1) {
            
            poolExecutor = 
                new JTmaxPooledExecutor(
                        domainName + "-Inboud-ThreadPool", 
                        poolSize,
                        true);
            
            // Asks the pool to create one thread before the first task arrives.
            poolExecutor.createThreads(1);
            
        }
        
        this.localIpAddress = localIpAddress;
        this.localPortNo = localPortNo;
        
        this.logging = logging;
        this.loggingStart = loggingStart;
        this.loggingEnd = loggingEnd;
        
    }
    
	/**
	 * With isNew true, initNewJeusServiceInfo must already have run, because newServices starts
	 * out null.
	 */
	public void addService(BeansServiceDescriptor service, boolean isNew) {
		if (isNew) {
			newServices.addService(service);
		} else {
			services.addService(service);
		}
	}

	public void addService(EJBServiceDescriptor service, boolean isNew) {
		if (isNew) {
			newServices.addService(service);
		} else {
			services.addService(service);
		}
	}

	/**
	 * Searches only the active registry, so staged services stay invisible until
	 * changeNewJeusServiceInfo.
	 */
	public JtmaxService getService(String serviceName) throws WebtException {
		return services.getService(serviceName);
	}

    public void setFMLTable(String fml) throws WebtException {

        try {
            // run the table class's static start method, if it has one
            Class clazz = Class.forName(fml);
            
            try {
              // The null parameter types select a no-argument method, and the null target works
              // only because the method is static. If there is no such method, the
              // NoSuchMethodException is ignored.
              Method method = clazz.getMethod("start", null);
              method.invoke(null, null);
            }catch(NoSuchMethodException e) {}
            
            // The class needs a no-argument constructor it can reach and must implement
            // TuxFieldTable; otherwise the failure is wrapped below.
            table = (TuxFieldTable) clazz.newInstance();
            
        }
        catch(Exception e) {
            // Any failure, including a missing class, an exception from start or a failed cast, is
            // wrapped here, and table keeps its previous value.
            throw new WebtException(
                    4, 
                    "failed to initialize FML table " + fml, 
                    e);
        }
            
    }
    
    public TuxFieldTable getFMLTable() {
        return table;
    }
    
    public void executeWork(Runnable work) {
        executor.execute(work);
    }
    
    /**
     * Returns false without running the work when there is no pool; otherwise it queues the work
     * and returns true.
     */
    public boolean executeWorkPool(Runnable work) throws InterruptedException {
        
        if(poolExecutor == null) return false;
        
        poolExecutor.execute(work);
        return true;
        
    }
    
    public String configuration() {
        
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("\n\t>>>>> Local Tuxedo Domain ")
                .append(domainName)
                .append(" <<<<<\n\t")
                .append(Utility.leftAllign("FML table", 26))
                .append(": ")
                .append((table == null)?"<not specified>":table.getClass().getName())
                .append('\n');
        
        buffer.append(services);
        
        if(poolExecutor != null) {
            buffer.append("inboud.threadPool: " + poolExecutor.getMaximumPoolSize());
        }
        
        return buffer.toString();
        
    }
    
    public JeusServices getServices() {
        return services;
    }
    
    public void setFMLTableFromFile(String filepath, boolean isFML32) {
        TuxFieldGen.setFlag16(isFML32 ? "32" : "16");
        table = TuxFieldGen.createFieldTableFromFile(filepath, isFML32);
    }
    
    public void initNewJeusServiceInfo() {
    	newServices = new JeusServices();
    }
    
    /**
     * Only the reference moves, so newServices and services name the same object until the next
     * initNewJeusServiceInfo.
     */
    public void changeNewJeusServiceInfo() {
    	services = newServices;
    }
	
    public void startListen() {

    	logger.info("start Listen localPortNo = " + localPortNo);
    	
    	// A port number of -1 turns inbound listening off, and no thread is created.
    	if ( localPortNo == -1 ) return;
    	
    	// No reference to the thread is kept, so nothing here can stop it later.
    	TuxedoLocalListener el = new TuxedoLocalListener(localIpAddress, localPortNo, logger, logging, loggingStart, loggingEnd);
    	el.start();
    }
    
}
