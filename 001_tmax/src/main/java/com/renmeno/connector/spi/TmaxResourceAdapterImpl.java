/*
 * Runs the inbound side of the adapter. start creates the table from service names to endpoint
 * factories, then builds a logger named by name. It then hands the port, table, FDL file and
 * logger to a TmaxAcceptor that the container's WorkManager runs. endpointActivation and
 * endpointDeactivation add and remove entries in that same table, so they only work after start.
 * stop shuts the acceptor down.
 */
package com.renmeno.connector.spi;

import com.renmeno.connector.inflow.TmaxAcceptor;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.WorkException;
import javax.transaction.xa.XAResource;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.WebtJournalFactory;

/**
 * ResourceAdapter
 * 
 */
public class TmaxResourceAdapterImpl implements ResourceAdapter, Serializable {
    private Integer port;
    private String fdlfile;
    /**
     * Transient fields are not serialized; start creates the table, logger and acceptor and
     * receives this context.
     */
    private transient BootstrapContext ctx;
    private transient TmaxAcceptor acceptor;
    /**
     * Maps each service name to the MessageEndpointFactory that serves it; it is created in start
     * and handed to the acceptor.
     */
    private transient Hashtable endPointManager;

    private String logLevel = "info";
    private String logDir;
    private String logFile;
    // default : no limitation
    private Integer logValidDays = new Integer(-1);
    private String logFileFormat = "MMddyyyy";
    private Integer logBufSize = new Integer(512);
    
    /**
     * Shared by getName/setName and getConnectionName/setConnectionName, and also used as the
     * logger name.
     */
    private String name;
    
    private Journal logger;
    
    public String getName() {
        return name;
    }

    public void setName(String string) {
        name = string;
    }

    public void endpointActivation(MessageEndpointFactory endpointFactory,
            ActivationSpec spec) throws ResourceException {
        // logger and endPointManager are created in start, so activation before start fails on
        // null.
        if (logger.isLoggable(-2147483647))
            logger.log("endpointActivaion success " + endpointFactory + ":"
                    + ((TmaxActivationSpec) spec).getServiceName());

        String[] sNames = ((TmaxActivationSpec) spec).getServiceNames();
        // Adds one entry per service name; activating a name that is already present replaces the
        // earlier factory.
        for (int i = 0; i < sNames.length; i++) {
            endPointManager.put(sNames[i], endpointFactory);
        }
    }

    public void endpointDeactivation(MessageEndpointFactory endpointFactory,
            ActivationSpec spec) {
        if (logger.isLoggable(-2147483647))
            logger.log("endpointDeActivaion success " + endpointFactory + ":"
                    + ((TmaxActivationSpec) spec).getServiceName());
        // Removes entries by service name alone, whichever factory is currently mapped to each
        // name.
        String[] sNames = ((TmaxActivationSpec) spec).getServiceNames();
        for (int i = 0; i < sNames.length; i++) {
            endPointManager.remove(sNames[i]);
        }
    }

    public XAResource[] getXAResources(ActivationSpec[] spec)
            throws ResourceException {
        return null;
    }

    public void start(BootstrapContext ctx)
            throws ResourceAdapterInternalException {
        // Built before the acceptor so that the acceptor receives this very table; activations
        // made later go into the table it holds.
        endPointManager = new Hashtable();
        
        try {
            // The logger is created before the acceptor, which receives it.
            setLogger(createLogger());
        } catch (IOException e1) {
            throw new ResourceAdapterInternalException("can't create logger",e1) ;
        }
        if (logger.isLoggable(700))
            logger.log("start TmaxResourceAdapter!! " + port);
        this.ctx = ctx;
        acceptor = new TmaxAcceptor(name, ctx, port, endPointManager, fdlfile, logger);
        try {
            // The acceptor runs as container-scheduled work; a WorkException is printed and
            // rethrown, so start fails.
            ctx.getWorkManager().scheduleWork(acceptor);
        } catch (WorkException e) {
            e.printStackTrace();
            throw new ResourceAdapterInternalException(e);
        }
    }
    
    private void setLogger(Journal logger){
        this.logger = logger ;
    }
    
    private Journal createLogger() throws IOException {
        WebtJournalFactory loggerFactory = new WebtJournalFactory(WebtLogger.getLogLevel(logLevel), logDir, logFile, logBufSize,
                logValidDays, logFileFormat) ;
        // Registered under name, the same key used on the next line to fetch the logger back.
        WebtLogger.addFactory(name, loggerFactory);
        return WebtLogger.getLogger(name);
    }

    public void stop() {
        // Requires an earlier start, since acceptor and logger are set only there; this message is
        // logged without a level check.
        acceptor.stop();
        logger.log("stop TmaxResourceAdapter!!");
    }

    /**
     * Adapter가 연결을 받기 위해 사용하는 포트값
     */
    public Integer getPort() {
        return port;
    }

    /**
     * Adapter가 연결을 받기 위해 사용하는 포트값 설정
     * 
     * @param port
     */
    public void setPort(Integer port) {
        this.port = port;
    }

    public String getFdlfile() {
        return fdlfile;
    }

    public void setFdlfile(String string) {
        fdlfile = string;
    }

    public Integer getLogBufSize() {
        return logBufSize;
    }

    public void setLogBufSize(Integer i) {
        logBufSize = i;
    }

    public String getLogDir() {
        return logDir;
    }

    public void setLogDir(String string) {
        logDir = string;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String string) {
        logFile = string;
    }

    public String getLogFileFormat() {
        return logFileFormat;
    }

    public void setLogFileFormat(String string) {
        logFileFormat = string;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String string) {
        logLevel = string;
    }

    public Integer getLogValidDays() {
        return logValidDays;
    }

    public void setLogValidDays(Integer i) {
        logValidDays = i;
    }

    public String getConnectionName() {
        return name;
    }

    public void setConnectionName(String string) {
        name = string;
    }
}
