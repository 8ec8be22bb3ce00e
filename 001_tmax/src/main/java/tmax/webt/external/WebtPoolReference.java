/*
 * Captures the configuration of one Webt connection pool, either from a flat property map or from
 * a JNDI Reference, and turns it into a live connection group. The map constructor parses settings
 * into fields and, for non-clustered pools, builds a WebtXADataSource. getReference flattens those
 * fields into positional RefAddr entries using WebtReferenceIndex, and the Reference constructor
 * reads the same positions back. setupConnectionGroup is then called on the rebuilt object to
 * create a shared or clustered group, apply process-wide flags and start the global pool monitor.
 * The type string decides which fields are filled and which Reference slots exist.
 */
package tmax.webt.external;

import com.renmeno.hms.WebtClusteredQueueConnectionFactory;
import com.renmeno.hms.WebtClusteredTopicConnectionFactory;
import com.renmeno.hms.WebtClusteredXAQueueConnetionFactory;
import com.renmeno.hms.WebtClusteredXATopicConnectionFactory;
import com.renmeno.hms.WebtSharedQueueConnectionFactory;
import com.renmeno.hms.WebtSharedTopicConnectionFactory;
import com.renmeno.hms.WebtSharedXAQueueConnectionFactory;
import com.renmeno.hms.WebtSharedXATopicConnectionFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.BinaryRefAddr;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import jeus.management.j2ee.servlet.WebtConnectionGroupMo;
import jeus.transaction.TMException;
import jeus.transaction.TransactionManager;
import jeus.transaction.TxHelper;

import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtConnectionPool;
import tmax.webt.WebtSystem;
import tmax.webt.io.ClusteredWebtConnectionGroup;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.WebtDataSource;
import tmax.webt.jeus.WebtXADataSource;
import tmax.webt.util.MapPropertyTool;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtProperties;

/**
 * Instances built from a map are flattened by getReference, and the Reference constructor restores
 * from that form the fields that setupConnectionGroup needs.
 */
public class WebtPoolReference implements WebtConnectionGroupFactory {
  public static String WAITING_THREADS = "WaitingThreadCount",
      WAITING_TIME = "WaitTime", USING_TIME = "UseTime",
      CLOSE_COUNT = "CloseCount", CREATE_COUNT = "CreateCount",
      IDLE_CONNECTIONS = "FreePoolSize", TOTAL_CONNECTIONS = "PoolSize";
  
  /**
   * type is compared with "clustered" ignoring case, and any other value selects the shared pool
   * path; exportName scopes configuration lookups, the log factory and error messages.
   */
  private String exportName, type;
  /**
   * Set only for non-clustered pools; clustered pools route through the groups named in
   * tmaxDelegationSource instead.
   */
  private WebtXADataSource datasrc;
  private boolean fair, autoclose;
  /**
   * Shared-pool sizing; from a map the defaults are min 2, max 30, step 4 and connect timeout 20.
   */
  private int connectionTimeout, min, max, step;
  private long resizingPeriod;
  private String fdlPath;
  private String defaultCharset;
  private WebtLogProperties logging;
  /**
   * Comma-separated JNDI names of existing connection groups that a clustered group delegates to;
   * tokens are not trimmed, so "a, b" looks up " b".
   */
  private String tmaxDelegationSource;
  private long monitorInterval;
  private boolean checkAlive, enablefailback;
  /**
   * Kept as raw strings that may be null, so setupConnectionGroup can leave the global defaults
   * untouched when they are unset.
   */
  private String checkFirstConnection, checkFirstConnectionCount;
  /**
   * JNDI environment for clustered lookups; it is null when the object is built from a map, and
   * InitialContext then uses its default environment.
   */
  private Hashtable env;
  /**
   * When hms is non-null, hmstype chooses the queue, topic, xaqueue or xatopic factory in
   * setupConnectionGroup.
   */
  private String hms, hmstype;
  private boolean mbean;
  
  /**
   * export-name must be present, and type must resolve to a non-null value because createPoolInfo
   * calls equalsIgnoreCase on it. exportName is read before logging and type because both are
   * looked up under it.
   */
  public WebtPoolReference(Map map) {
    createPoolMonitorInfo(map);
    defaultCharset = MapPropertyTool.getStringValue(map, null, "default-charset", null);
    fdlPath = MapPropertyTool.getStringValue(map, null, "fdl-file", null);
    exportName = (String) map.get("export-name");
    logging = createLoggerProperties(map, exportName);
    
    type = MapPropertyTool.getStringValue(map, exportName, "type", null);
    
    checkFirstConnection = MapPropertyTool.getStringValue(map, null, "check-first-connection",null);
    checkFirstConnectionCount = MapPropertyTool.getStringValue(map, null, "check-first-connection-count",null);
    
    createPoolInfo(map);
  }
  
  /**
   * Restores state from the positional entries written by getReference, reading each one by its
   * WebtReferenceIndex position, so both methods must use the same positions. Malformed numbers
   * throw NumberFormatException; only the shared branch wraps its failures in
   * WebtExternalResourceException.
   */
  public WebtPoolReference(Reference ref, Hashtable env)
      throws WebtExternalResourceException{
    
    monitorInterval = Long.parseLong((String)ref.get(WebtReferenceIndex.MONITORINTERVAL).getContent());
    checkAlive = Boolean.valueOf((String)ref.get(WebtReferenceIndex.CHECKALIVE).getContent()).booleanValue();
    enablefailback = Boolean.valueOf((String)ref.get(WebtReferenceIndex.ENABLEFAILBACK).getContent()).booleanValue();
    
    checkFirstConnection = (String) ref.get(WebtReferenceIndex.CHECKFIRSTCONNECTION).getContent();
    checkFirstConnectionCount = (String) ref.get(WebtReferenceIndex.CHECKFIRSTCONNECTION_COUNT).getContent();
    
    String logLevel = (String)ref.get(WebtReferenceIndex.LOGLEVEL).getContent();
    String logDir = (String)ref.get(WebtReferenceIndex.LOGDIR).getContent();
    String logFile = (String)ref.get(WebtReferenceIndex.LOGFILENAME).getContent();
    int bufferSize = Integer.parseInt((String)ref.get(WebtReferenceIndex.LOGBUFSIZE).getContent());
    int validDays = Integer.parseInt((String)ref.get(WebtReferenceIndex.LOGVALIDDAYS).getContent());
    String logDateFormat = (String)ref.get(WebtReferenceIndex.LOGDATEFORMAT).getContent();
    logging = new WebtLogProperties(logLevel, logDir, logFile, bufferSize, validDays, logDateFormat);
    
    exportName = (String)ref.get(WebtReferenceIndex.EXPORTNAME).getContent();
    
    hms = (String)ref.get(WebtReferenceIndex.HMS_NAME).getContent();
    hmstype = (String)ref.get(WebtReferenceIndex.HMS_TYPE).getContent();
    
    // CLUSTER_TYPE decides how slot 15 is read: as the delegation list string for clustered pools,
    // or as serialized data source bytes otherwise.
    if (Boolean.valueOf((String)ref.get(WebtReferenceIndex.CLUSTER_TYPE).getContent()).booleanValue()) {
      type = "clustered";
      tmaxDelegationSource = (String)ref.get(WebtReferenceIndex.BACKUPLIST).getContent();
    } else {
      try {
        type = "shared";
        
        // The deserialized data source is used only for its Reference; the live instance is
        // rebuilt through that Reference's factory in createDataSource.
        byte[] innerRef = (byte[]) ref.get(WebtReferenceIndex.DATASOURCE).getContent();
        ObjectInputStream input = new ObjectInputStream(
            new ByteArrayInputStream(innerRef));
        WebtXADataSource tmpsrc = (WebtXADataSource)input.readObject();
        datasrc = createDataSource(tmpsrc.getReference());
        
        exportName = (String)ref.get(WebtReferenceIndex.EXPORTNAME).getContent();
        
        min = Integer.parseInt((String)ref.get(WebtReferenceIndex.MIN).getContent());
        max = Integer.parseInt((String)ref.get(WebtReferenceIndex.MAX).getContent());
        step = Integer.parseInt((String)ref.get(WebtReferenceIndex.STEP).getContent());
        resizingPeriod = Long.parseLong((String)ref.get(WebtReferenceIndex.RESIZINGPERIOD).getContent());
        
        fair = Boolean.valueOf((String)ref.get(WebtReferenceIndex.FAIRDISTRIBUTE).getContent()).booleanValue();
        autoclose = Boolean.valueOf((String)ref.get(WebtReferenceIndex.AUTOCLOSE).getContent()).booleanValue();
        fdlPath = (String) ref.get(WebtReferenceIndex.FDLPATH).getContent();
        defaultCharset = (String) ref.get(WebtReferenceIndex.DEFAULTCHARSET).getContent();
        mbean = Boolean.valueOf((String) ref.get(WebtReferenceIndex.MBEAN).getContent()).booleanValue();
        connectionTimeout = Integer.parseInt((String)ref.get(
            WebtReferenceIndex.CONNECTIONTIMEOUT).getContent());
        // Applies the pool's charset and FDL file to process-wide WebtSystem state, so when pools
        // differ, the last one restored sets the value.
        initConfig();
        
      } catch (Throwable t) {
        throw new WebtExternalResourceException(MessageUtil.getText(
            exportName, 8200), t);
      }
    }
    
    this.env = env;
  }
  
  /**
   * Monitor settings are global keys, not scoped by export name; the defaults are an interval of
   * 60000 with check-alive and failback off.
   */
  private void createPoolMonitorInfo(Map map) {
    monitorInterval = MapPropertyTool.getPositiveLongValue(map, null,
        "monitor-interval", 60000L);
    checkAlive = MapPropertyTool.getBooleanValue(map, null, "check-alive", false);
    enablefailback = MapPropertyTool.getBooleanValue(map, null, "enable-failback", false); 
  }
  
  /**
   * Any type other than clustered, ignoring case, is treated as a shared pool.
   */
  private void createPoolInfo(Map map) {
    if (type.equalsIgnoreCase("clustered")) {
      createClusteredPoolInfo(map);
    } else {
      createSharedPoolInfo(map);
    }
  }
  
  /**
   * Builds the WebtXADataSource from host, security, timeout and event settings. Pool size and the
   * fair and autoclose flags are kept on this object for getReference and initializePool rather
   * than on the data source.
   */
  private void createSharedPoolInfo(Map map) {
    String hostName = MapPropertyTool.getStringValueUsingExportName(map, exportName, "host-name"),
    backupName = MapPropertyTool.getStringValueUsingExportName(map, exportName, "backup-host-name");
    
    int port = MapPropertyTool.getIntegerValue(map, exportName, "host-port", -1),
    backupPort = MapPropertyTool.getIntegerValue(map, exportName, "backup-port", -1);
    
    hms = MapPropertyTool.getStringValue(map, exportName, "jms-name", null);
    hmstype = MapPropertyTool.getStringValue(map, exportName, "jms-type", null);
    mbean = MapPropertyTool.getBooleanValue(map, exportName, "mbean", false);
    
    boolean encryption = MapPropertyTool.getBooleanValue(map,
        exportName, "encryption", false);
    
    String userName = MapPropertyTool.getStringValue(map, exportName,
        "user-name", null),
        userPasswd = MapPropertyTool.getStringValue(map, exportName,
            "user-password", null);
    
    String domainName = MapPropertyTool.getStringValue(map, exportName,
        "domain-name", null),
        domainPasswd = MapPropertyTool.getStringValue(map, exportName,
            "domain-password", null);
    
    min = MapPropertyTool.getPositiveIntegerValue(map, exportName, "min",
        2);
    
    max = MapPropertyTool.getPositiveIntegerValue(map, exportName, "max",
        30);
    
    step = MapPropertyTool.getPositiveIntegerValue(map, exportName, "step",
        4);
    
    resizingPeriod = MapPropertyTool.getPositiveLongValue(map, exportName,
        "period", 360000L);
    
    fair = MapPropertyTool.getBooleanValue(map, exportName,
        "fair-provision", true);
    
    boolean check = MapPropertyTool.getBooleanValue(map,
        exportName, "check-acquired", false);
    
    autoclose = MapPropertyTool.getBooleanValue(map,
        exportName, "enable-autoclose", false);
    
    connectionTimeout = MapPropertyTool.getIntegerValue(map,
        exportName, "connect-timeout", 20);
    
    int checkAliveTimeout = MapPropertyTool.getIntegerValue(map,
        exportName, "check-alive-timeout", 20);
    
    boolean supportXA = MapPropertyTool.getBooleanValue(
        map, exportName, "support-xa", true);
    
    int tpTimeout =  MapPropertyTool.getIntegerValue(map,
        exportName, "service-timeout", 60),
        txTimeout =  MapPropertyTool.getIntegerValue(map,
            exportName, "transaction-timeout", 180),
            txBlockTimeout =  MapPropertyTool.getIntegerValue(map,
                exportName, "transaction-block-timeout",
                60);
    
    boolean enableEvent = MapPropertyTool.getBooleanValue(
        map, exportName, "enable-event", false);
    
    int eventFlag = 0;
    // event-flag must be present when enable-event is true, because a null list makes the
    // StringTokenizer constructor throw.
    if (enableEvent) {
      String eventlists = MapPropertyTool.getStringValue(
          map, exportName, "event-flag", null);
      
      // Bits are OR-ed, so duplicates do no harm and unknown names add nothing. For example,
      // "broadcast, notify" yields 2 | 4 = 6, and "all" sets 0x7f, which already covers the other
      // bits.
      StringTokenizer lists = new StringTokenizer(eventlists, ",");
      String eventType = null;
      while (lists.hasMoreTokens()) {
        eventType = lists.nextToken().trim();
        
        if (eventType.equalsIgnoreCase("all")) {
          eventFlag |= 0x7f;
        } else if (eventType.equalsIgnoreCase("broadcast")) {
          eventFlag |= 2;
        } else if (eventType.equalsIgnoreCase("sendtocli")) {
          eventFlag |= 8;
        } else if (eventType.equalsIgnoreCase("notify")) {
          eventFlag |= 4;
        } else if (eventType.equalsIgnoreCase("acall")) {
          eventFlag |= 0x10;
        } else {
          eventFlag |= 0;
        }
      }
    }
    
    String eventHandler = MapPropertyTool.getStringValue(
        map, exportName, "event-handler", null);
    
    boolean singleThread = MapPropertyTool.getBooleanValue(
        map, exportName, "single-thread", false);
    
    String headerType = MapPropertyTool.getStringValue(
        map, exportName, "header-type", WebtProperties.DEFAULT_HEADER_TYPE);
    
    // Missing ports default to -1; the setters below complete the data source before getReference
    // serializes it.
    datasrc = new WebtXADataSource(exportName, hostName, port, backupName, backupPort);
    
    datasrc.setSecurityInformation(encryption, userName, userPasswd,
        domainName, domainPasswd);
    
    datasrc.setTimeoutInformation(connectionTimeout, tpTimeout,
        txTimeout, txBlockTimeout, checkAliveTimeout);
    
    datasrc.setEventInformation(enableEvent, eventFlag, eventHandler);
    
    datasrc.setSingleThread(singleThread);
    
    datasrc.setCheckConnection(check);
    datasrc.setSupportXA(supportXA);
    datasrc.setHeaderType(headerType);
  }
  
  /**
   * Clustered pools record only the delegation list and the optional hms settings; sizing and data
   * source fields keep their defaults, and getReference does not write them for this type.
   */
  private void createClusteredPoolInfo(Map map) {
    tmaxDelegationSource = MapPropertyTool.getStringValueUsingExportName(map, exportName, "tmax-delegation-source");
    hms = MapPropertyTool.getStringValue(map, exportName, "jms-name", null);
    hmstype = MapPropertyTool.getStringValue(map, exportName, "jms-type", null);
    
  }
  
  /**
   * The single log-file-name value is split into directory and file name; the defaults are level
   * info, date format MMddyyyy and buffer size 512.
   */
  private WebtLogProperties createLoggerProperties(Map map, String exportName) {
    String logFile = MapPropertyTool.getStringValue(map, exportName,
        "log-file-name", null);
    
    String logDir = MapPropertyTool.getDir(logFile);
    logFile = MapPropertyTool.getFileName(logFile);
    
    String logLevel = MapPropertyTool.getStringValue(
        map, exportName, "log-level", "info");
    String LogDateFormat = MapPropertyTool.getStringValue(map, exportName, "log-file-format", "MMddyyyy");
    
    int logBufferSize = MapPropertyTool.getPositiveIntegerValue(
        map, exportName, "log-buffer-size", 512);
    
    int logValidDays = MapPropertyTool.getPositiveIntegerValue(
        map, exportName, "log-valid-day", -1);
    
    return new WebtLogProperties(logLevel, logDir, logFile, logBufferSize,
        logValidDays, LogDateFormat);
  }
  
  
  
  /**
   * Instantiates the factory class named in the Reference through its no-arg constructor and asks
   * it for the object; any reflection or factory failure reaches the Reference constructor's
   * catch.
   */
  private WebtXADataSource createDataSource(Reference innerRef) throws Exception {
    String classname = innerRef.getFactoryClassName();
    Class factorycl = Class.forName(classname);
    ObjectFactory factory = (ObjectFactory)factorycl.newInstance();
    return (WebtXADataSource)factory.getObjectInstance(innerRef, null, null, null);
  }
  
  /**
   * Either setting may be null, and then the matching global is left as it is.
   */
  private void initConfig() throws IOException {
    if (defaultCharset != null) {
      WebtSystem.setDefaultCharset(defaultCharset);
    }
    
    if (fdlPath != null) {
      WebtSystem.createDefaultFieldKeyTable(fdlPath);
    }
  }
  
  /**
   * Entries are inserted with Reference.add(position, addr), which rejects a position beyond the
   * current size. They must therefore be added in ascending WebtReferenceIndex order with no gaps:
   * slots 0-12 first, then 13-15, then 16-25 for shared pools only. Null values such as hms or
   * fdlPath are stored as they are and read back as null.
   */
  public Reference getReference() throws NamingException {
    Reference ref = new Reference(WebtDataSource.class.getName(),
        WebtDataSourceFactory.class.getName(), null);
    
    ref.add(WebtReferenceIndex.LOGLEVEL,
        new StringRefAddr("LOGLEVEL", logging.getLogLevel()));
    
    ref.add(WebtReferenceIndex.LOGDIR,
        new StringRefAddr("LOGDIR", logging.getLogDir()));
    
    ref.add(WebtReferenceIndex.LOGFILENAME,
        new StringRefAddr("LOGFILENAME", logging.getLogFile()));
    
    ref.add(WebtReferenceIndex.LOGBUFSIZE,
        new StringRefAddr("LOGBUFSIZE", Integer.toString(logging.getBufferSize())));
    
    ref.add(WebtReferenceIndex.LOGVALIDDAYS,
        new StringRefAddr("LOGVALIDDAYS", Integer.toString(logging.getValidDays())));
    
    ref.add(WebtReferenceIndex.LOGDATEFORMAT,
        new StringRefAddr("LOGDATEFORMAT", logging.getLogDateFormat()));
    
    ref.add(WebtReferenceIndex.MONITORINTERVAL,
        new StringRefAddr("MONITORINTERVAL", Long.toString(monitorInterval)));
    
    ref.add(WebtReferenceIndex.CHECKALIVE,
        new StringRefAddr("CHECKALIVE", Boolean.toString(checkAlive)));
    
    ref.add(WebtReferenceIndex.ENABLEFAILBACK,
        new StringRefAddr("ENABLEFAILBACK", Boolean.toString(enablefailback)));
    
    ref.add(WebtReferenceIndex.HMS_NAME,
        new StringRefAddr("HMS_NAME", hms));
    
    ref.add(WebtReferenceIndex.HMS_TYPE,
        new StringRefAddr("HMS_TYPE", hmstype));
    
    ref.add(WebtReferenceIndex.CHECKFIRSTCONNECTION,
        new StringRefAddr("CHECKFIRSTCONNECTION", checkFirstConnection));
    
    ref.add(WebtReferenceIndex.CHECKFIRSTCONNECTION_COUNT,
        new StringRefAddr("CHECKFIRSTCONNECTION_COUNT", checkFirstConnectionCount));
    
    // Clustered and shared References both use slot 15, holding the delegation list or the
    // serialized data source respectively.
    if (type.equalsIgnoreCase("clustered")) {
      ref.add(WebtReferenceIndex.CLUSTER_TYPE, new StringRefAddr(
          "CLUSTER_TYPE", Boolean.TRUE.toString()));
      
      ref.add(WebtReferenceIndex.EXPORTNAME,
          new StringRefAddr("EXPORTNAME", exportName));
      
      ref.add(WebtReferenceIndex.BACKUPLIST,
          new StringRefAddr("BACKUPLIST", tmaxDelegationSource));
    } else {
      ref.add(WebtReferenceIndex.CLUSTER_TYPE, new StringRefAddr(
          "CLUSTER_TYPE", Boolean.FALSE.toString()));
      
      ref.add(WebtReferenceIndex.EXPORTNAME,
          new StringRefAddr("EXPORTNAME", exportName));
      
      // The data source is stored as Java-serialized bytes, so its class must be Serializable;
      // write failures surface as WebtExternalResourceException.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        ObjectOutputStream tmpsrc = new ObjectOutputStream(out);
        tmpsrc.writeObject(datasrc);
      } catch (IOException e) {
        throw new WebtExternalResourceException(MessageUtil.getText(
            exportName, 8200), e);
      }
      ref.add(WebtReferenceIndex.DATASOURCE,
          new BinaryRefAddr("DATASOURCE", out.toByteArray()));
      
      ref.add(WebtReferenceIndex.MIN,
          new StringRefAddr("MIN", Integer.toString(min)));
      ref.add(WebtReferenceIndex.MAX,
          new StringRefAddr("MAX", Integer.toString(max)));
      ref.add(WebtReferenceIndex.STEP,
          new StringRefAddr("STEP", Integer.toString(step)));
      ref.add(WebtReferenceIndex.RESIZINGPERIOD,
          new StringRefAddr("RESIZINGPERIOD", Long.toString(resizingPeriod)));
      
      // The address type here is PROVISION rather than FAIRDISTRIBUTE; readers go by position, so
      // only the index matters.
      ref.add(WebtReferenceIndex.FAIRDISTRIBUTE,
          new StringRefAddr("PROVISION", Boolean.toString(fair)));
      
      ref.add(WebtReferenceIndex.AUTOCLOSE,
          new StringRefAddr("AUTOCLOSE", Boolean.toString(autoclose)));
      
      ref.add(WebtReferenceIndex.FDLPATH,
          new StringRefAddr("FDLPATH", fdlPath));
      
      ref.add(WebtReferenceIndex.DEFAULTCHARSET,
          new StringRefAddr("DEFAULTCHARSET", defaultCharset));
      
      ref.add(WebtReferenceIndex.MBEAN,
          new StringRefAddr("MBEAN", Boolean.toString(mbean)));
      
      ref.add(WebtReferenceIndex.CONNECTIONTIMEOUT,
          new StringRefAddr("CONNECTIONTIMEOUT", Integer
              .toString(connectionTimeout)));
    }
    
    return ref;
  }
  
  /**
   * Expects an instance whose fields are complete for its type. It builds the group, applies
   * settings shared by every pool in the process and, for both types, finally starts the global
   * monitor. Exceptions from construction, lookup or pool initialization reach the caller.
   */
  public WebtConnectionGroup setupConnectionGroup() throws Exception {
    WebtConnectionGroup group = null;
    
    // Registers this pool's journal factory under its export name before any group is created.
    WebtLogger.addFactory(exportName, logging.createJournalFactory());
    
    if (checkFirstConnection != null) {
      // These write static WebtProperties fields, so the last pool set up with a non-null value
      // decides the setting for all pools.
      WebtProperties.CHECK_FIRST_CONNECTION = Boolean.valueOf(checkFirstConnection).booleanValue();
    }
    
    if (checkFirstConnectionCount != null) {
      // Non-numeric text throws NumberFormatException; values below 1 are raised to 1, so "0" or
      // "-3" become 1.
      WebtProperties.CHECK_FIRST_CONNECTION_COUNT = Integer.valueOf(checkFirstConnectionCount).intValue();
      
      if (WebtProperties.CHECK_FIRST_CONNECTION_COUNT < 1) {
        WebtProperties.CHECK_FIRST_CONNECTION_COUNT = 1;
      }
    }
    
    // Every type other than clustered, ignoring case, takes this branch; clustered goes to the
    // clustered branch.
    if (!type.equalsIgnoreCase("clustered")) {
      // A non-null hms with a missing or unknown hmstype aborts setup with an exception. The cast
      // after this block requires every factory chosen here to be a SharedConnectionGroup.
      if (hms != null) {
        if (hmstype == null) {
          throw new Exception(" hms type is not set ");
        } else if (hmstype.equalsIgnoreCase("queue")) {
          group = new WebtSharedQueueConnectionFactory(exportName, datasrc, hms);
        } else if(hmstype.equalsIgnoreCase("topic")) {
          group = new WebtSharedTopicConnectionFactory(exportName, datasrc, hms);
        } else if(hmstype.equalsIgnoreCase("xaqueue")) {
          group = new WebtSharedXAQueueConnectionFactory(exportName, datasrc, hms);
        } else if(hmstype.equalsIgnoreCase("xatopic")) {
          group = new WebtSharedXATopicConnectionFactory(exportName, datasrc, hms);
        } else {
          throw new Exception(" hms type is not set ");
        }
      } else {
        group = new SharedConnectionGroup(exportName, datasrc);
      }
      ((SharedConnectionGroup)group).initializePool(min, max, step, resizingPeriod, fair, autoclose, connectionTimeout);
      
      ((SharedConnectionGroup)group).registerMBean();
      
      // Only XA-capable data sources register a recovery factory with the transaction manager,
      // keyed by export name.
      if (datasrc.isSupportXA())
      {
        registerXAResouceFactoryForRecovery(((SharedConnectionGroup)group).getDataSourceReference(), exportName);
      }
      System.out.println("webt datasrc.isSupportXA > "+datasrc.isSupportXA());
    } else {
      if (hms != null) {
        if (hmstype == null) {
          throw new Exception(" hms type is not set ");
        } else if (hmstype.equalsIgnoreCase("queue")) {
          group = new WebtClusteredQueueConnectionFactory(exportName, hms);
        } else if(hmstype.equalsIgnoreCase("topic")) {
          group = new WebtClusteredTopicConnectionFactory(exportName, hms);
        } else if(hmstype.equalsIgnoreCase("xaqueue")) {
          group = new WebtClusteredXAQueueConnetionFactory(exportName, hms);
        } else if(hmstype.equalsIgnoreCase("xatopic")) {
          group = new WebtClusteredXATopicConnectionFactory(exportName, hms);
        } else {
          throw new Exception(" hms type is not set ");
        }
      } else {
        group = new ClusteredWebtConnectionGroup(exportName);
      }
      
      // Each comma-separated name is looked up in JNDI and added under that name. A null lookup
      // result is skipped, while a NamingException stops setup; for example, "poolA,poolB" adds
      // two delegate groups.
      StringTokenizer tokenizer = new StringTokenizer(tmaxDelegationSource, ",");
      
      String targetName = null;
      
      WebtConnectionGroup target = null;
      
      // env is null when this object came from the map constructor; the context is closed even if
      // a lookup fails.
      InitialContext ctx = new InitialContext(env);
      try {
        while (tokenizer.hasMoreTokens()) {
          targetName = tokenizer.nextToken();
          target = (WebtConnectionGroup) ctx.lookup(targetName);
          if (target != null) {
            ((ClusteredWebtConnectionGroup)group).addConnectionGroup(targetName, target);
          }
        }
      } finally {
        ctx.close();
      }
      
      // The management bean is created only when an MBean server is configured for this export
      // name.
      WebtMBeanServerInfo mbeanServerInfo =
        WebtMBeanServer.getMBeanServerInfo(exportName, "WebtConnectionGroup");
      if(mbeanServerInfo != null)
      {
        WebtConnectionGroupMo.createMBean(exportName, mbeanServerInfo, (ClusteredWebtConnectionGroup)group);
      }
    }
    
    // Started for every pool, using this pool's interval and flags.
    WebtConnectionPool.startMonitor(monitorInterval, checkAlive, enablefailback);
    
    return group;
  }
  
  /**
   * Registration failures are printed and swallowed, so a missing transaction class or a
   * transaction manager error does not stop setupConnectionGroup.
   */
  private void registerXAResouceFactoryForRecovery(Reference dataSourceReference, String exportName)
  {
    try
    {
      WebtLogger.getDefaultLogger().dev("try register XAResourceFactory");
      System.out.println("try register WebtXAResourceFactory");
      
      WebtXAResourceFactory factory = new WebtXAResourceFactory(dataSourceReference);
      TransactionManager tm = TxHelper.getTransactionManager();
      tm.registerResource(exportName, factory);
    }
    catch(NoClassDefFoundError e)
    {
      e.printStackTrace();
    }
    catch(TMException e)
    {
      e.printStackTrace();
    }
  }
}
