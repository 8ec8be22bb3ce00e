/*
 * Reads a properties file, found through the webt.properties system property or the classpath,
 * into public static settings. Those settings build the default log factory, the FDL field table
 * and charset, the shared and clustered connection pool groups with their monitor, and the JTC
 * local and remote domain runtime. internalInit runs from the static initializer and is guarded by
 * WebtPropertiesInit, so it completes at most once. Later calls reload the file to change the
 * logger, monitor, groups or JTC services; group changes stop the monitor, wait on
 * WebtConnectionPool and always finish in endReconfig. The writing methods rebuild the file from
 * live pool and logger state.
 */
package tmax.webt.util;

import com.renmeno.hms.WebtClusteredQueueConnectionFactory;
import com.renmeno.hms.WebtClusteredTopicConnectionFactory;
import com.renmeno.hms.WebtClusteredXAQueueConnetionFactory;
import com.renmeno.hms.WebtClusteredXATopicConnectionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.naming.Reference;

import tmax.common.util.logging.Journal;
import tmax.jtc.TuxedoClusteredDomainInfo;
import tmax.jtc.TuxedoLocalDomain;
import tmax.jtc.TuxedoManager;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.external.JtcAdmin;
import tmax.jtmax.descriptor.BeansServiceDescriptor;
import tmax.jtmax.descriptor.EJBServiceDescriptor;
import tmax.jtmax.engine.StartingException;
import tmax.webt.WebtConfigException;
import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtConnectionPool;
import tmax.webt.WebtException;
import tmax.webt.WebtSystem;
import tmax.webt.admin.WebtAdminListener;
import tmax.webt.external.WebtAdmin;
import tmax.webt.external.WebtExternalResourceException;
import tmax.webt.external.WebtMBeanServerRegister;
import tmax.webt.io.ClusteredWebtConnectionGroup;
import tmax.webt.io.SharedConnectionGroup;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;

/**
  *  WebtProperties is a utility to load and set parameters to WebtSystem
  *  , or TuxedoManager 
  */
public final class WebtProperties {
    
    // loaded properties
    private static Properties props;

    // Constants
    
    // default buffer sizes for inbound, outbound and tuxedo
    public static final int DEFAULT_INBUF_SIZE = 4096;
    public static final int DEFAULT_OUTBUF_SIZE = 4096;
    /**
     * DEFAULT_TUXBUF_SIZE is the fallback for tux.buffer.size in initJtcPool when that key is
     * absent or is not an integer.
     */
    public static final int DEFAULT_TUXBUF_SIZE = 4096;
    
    // line separator
    public static final String LS = System.getProperty( "line.separator", "\n" );

    /**
     * Fallbacks for the log.level, log.file and log.file.date.format keys, used both at start-up
     * and by the reconfigLogger methods.
     */
    public static final String DEFAULT_LOG_LEVEL = "info";
    public static final String DEFAULT_FACTORY_NAME = "tmax.webt";
    public static final String DEFAULT_LOGGER_NAME = "tmax.webt";
    public static final String DEFAULT_LOGFILE_NAME = "webt.log";
    public static final String DEFAULT_DATE_FORMAT = "MMddyyyy";
    public static final String DEFAULT_LOG_FORMAT = "[yyyy.MM.dd HH:mm:ss:SSS]";
    public static final int DEFAULT_LOG_BUFFER_SIZE = 512;
    /**
     * log.bufsize and log.valid.days go through getPositiveIntegerWithDefault, so 0 or a negative
     * value falls back to these; because DEFAULT_VALID_DAY is itself -1, log.valid.days=0 still
     * ends up as -1.
     */
    public static final int DEFAULT_VALID_DAY = -1;
    
    // parameters for connection pooling, (load balance, minimum, maximum, idleTime)
    public static final boolean DEFAULT_PROVISION = true;
    /**
     * Per-group fallbacks for fair.provision, initCapacity, maxCapacity, incrementRate and
     * maxIdleTime; they are read with getIntegerWithDefault, so unlike the timeouts a zero or
     * negative value written in the file is kept as given.
     */
    public static final int DEFAULT_INIT_POOL = 5;
    public static final int DEFAULT_MAX_POOL = 20;
    public static final int DEFAULT_INCREASE_RATE = 3;
    public static final int DEFAULT_IDLE_TIME = 600;
    
    // rolling timeout
    public static final int DEFAULT_ROLLING_TIMEOUT = 5;
    
    // time on connecting to TMAX
    public static final int DEFAULT_CONNECTION_TIMEOUT = 20;
    
    // for common timeout, transaction timeout, and timeout in transaction block
    public static final int DEFAULT_TP_TIMEOUT = 60;
    /**
     * Fallbacks for each shared group's tpTimeout, txTimeout and txBlockTimeout; only a positive
     * file value replaces them, so tpTimeout=0 still gives 60.
     */
    public static final int DEFAULT_TX_TIMEOUT = 180;
    public static final int DEFAULT_TXBLOCK_TIMEOUT = 60;
    
    // for default blockTimeout timeout, tran-timeout, readtimeout
    public static final int DEFAULT_TUX_TP_TIMEOUT = 1000;
    /**
     * Fallbacks for tux.default.timeout, tux.default.txtimeout and tux.default.readtimeout of the
     * local domain built in initJtcPool.
     */
    public static final int DEFAULT_TUX_TX_TIMEOUT = 30;
    public static final int DEFAULT_TUX_READ_TIMEOUT = 0;
    
    // invalid timeout value
    public static final int INVALID_TIMEOUT_VALUE = -1;
      
    // rolling retry delay and connection pool monitoring interval
    public static final int DEFAULT_RETRY_DELAY = 5;
    /**
     * Fallback for monitoring.pool.interval, used at start-up and each time
     * startMonitor(Properties) reads the interval again.
     */
    public static final int DEFAULT_MONITOR_INTERVAL = 60;
    
    // tmax header type, check acquired connection, enable encryption
    public static final String DEFAULT_HEADER_TYPE = 
                Boolean.getBoolean("tmaxapmgid") ? "extendedV4" : "default";
    /**
     * Read from system properties once at class load; each group's connectionPool.<group>.check
     * and .encryption keys override them.
     */
    public static final boolean DEFAULT_CHECK_ACQUIRED = 
                Boolean.getBoolean("connectionPool.getConnectionCheckedAlive");
    public static final boolean DEFAULT_ENCRYPTION_POLICY = 
                Boolean.getBoolean("enableCryptService");
    
    // ping service for tuxedo alive monitor
    public static final String DEFAULT_JTC_PING_SERVICE = "dus$%@tjq";

    // to check first connectioin count
    public static final int DEFAULT_CHECK_FIRST_CONNECTION_COUNT = 1;
    
    // to check first connection
    public static boolean CHECK_FIRST_CONNECTION = 
        Boolean.getBoolean("monitoring.checkFirstConnection");
    /**
     * Both start from system properties and are then overwritten by internalInit, which passes
     * these current values as the file defaults: a file setting wins over the -D value, and an
     * absent key keeps it.
     */
    public static int CHECK_FIRST_CONNECTION_COUNT = 
        Integer.getInteger("monitoring.checkFirstConnectionCount", 
             DEFAULT_CHECK_FIRST_CONNECTION_COUNT).intValue();
        
    // WebtSystem constant informations
    // fdl file, global server mode, jtmax mode, default character set    
    public static String FDL_FILE;
    /**
     * Set in internalInit from the webt.server system property before the file is read, so it
     * holds even when no file is found.
     */
    public static boolean SERVER_MODE;
    public static boolean USE_JTMAX;
    public static String DEFAULT_CHARSET;
    /**
     * When extendedHeader is true, internalInit sets HEADER_TYPE to 1 and ignores headerType;
     * otherwise HEADER_TYPE is the index WebtHeader returns for the headerType text.
     */
    public static boolean EXTENDED_HEADER;
    public static int HEADER_TYPE;
    
    // check alive type, connection failback type, disable check alive logging    
    public static int MONITOR_INTERVAL;
    public static boolean ENABLE_FAILBACK;
    public static boolean ENABLE_CHECKALIVE;
    /**
     * As with CHECK_FIRST_CONNECTION, the system property value becomes the default for the file
     * key monitoring.pool.disableCheckAliveLog.
     */
    public static boolean DISABLE_CHECKALIVELOG =
        Boolean.getBoolean("monitoring.disableCheckAliveLog");

    // log informations
    public static String LOG_DIR;
    public static String LOG_FILE;
    public static String LOG_LEVEL;
    public static String LOG_DATE_FORMAT;
    public static int LOG_BUFSIZE;
    public static int LOG_VALID_DAYS;
    
    // fast backup, socket keep alive and rolling down
    public static boolean ENABLE_FAST_BACKUP;
    /**
     * Read from enableFastBackup and enableJavaSocketKeepAlive; writeEtcInfo writes each back only
     * when true, so a false value is left out of a rewritten file and reloads as the false
     * default.
     */
    public static boolean SOCKET_KEEP_ALIVE;
    /**
     * The USE_ROLLING_DOWN system property supplies the default for the file key useRollingDown.
     */
    public static boolean USE_ROLLING_DOWN = 
        Boolean.getBoolean("USE_ROLLING_DOWN");
    
    // test facility type, enable autocolse type
    public static boolean JTC_TEST_RECOVER = false;
    /**
     * Set from tux.test.recover and tux.test.xid.add only when tux.local.name is configured, since
     * initJtcPool returns before reading them otherwise.
     */
    public static boolean JTC_TEST_XID = false;
    /**
     * Read from jeus.servlet.webt.autoClose.enable and passed into each shared group built by
     * createConnectionGroup and into the WebtAdmin MBean.
     */
    private static boolean ENABLE_AUTOCLOSE = false;
    
    // logger
    private static Journal logger = 
        new WebtJournal( DEFAULT_LOGGER_NAME, 
                         new PrintWriter( System.out, true ) ); 
                        
    // enable event processing with thread or not                    
    public static boolean EVENT_NO_THREAD = 
        Boolean.getBoolean( "webt.event.nothread" );

    // check alive interval
    public static int JTC_ALIVE_INTERVAL;
    
    // default option for tpacall 
    public static boolean DEFAULT_TPACALL_TPNOREPLY = false;
    /**
     * These tpacall defaults start false and internalInit only ever turns them on, from substrings
     * found in default.tpacall.flags.
     */
    public static boolean DEFAULT_TPACALL_TPBLOCK = false;
    public static boolean DEFAULT_TPACALL_TPNOBLOCK = false;
    public static boolean DEFAULT_TPACALL_TPNOTIME = false;
    public static boolean DEFAULT_TPACALL_TPNOTRAN = false;
    
    /**
     * Set from log.svcinfo in internalInit; any value other than true, in any case, leaves it
     * false.
     */
    public static boolean LOG_SVCINFO = false;
    
    // packet logging type
    public static final int PACKET_LOGGING_NONE = 0;
    /**
     * Values returned by getLoggingType for the tux.*.logging keys and passed to the local and
     * remote domain constructors.
     */
    public static final int PACKET_LOGGING_HEX = 1;
    public static final int PACKET_LOGGING_STRING = 2;

    static {

        // enable loading default properties file
        initProperties();

    }

    /** init properties configuration */
    public static void initProperties()
    {
    	// Runs from the static initializer when the class loads; every field with an initializer
    	// is declared above that block, so each already holds its default before internalInit
    	// overwrites it.
    	internalInit();
    }
    
    /** 웹티 기본환경 설정 및 콘넥션풀 실행  */
    public static void internalInit() {

        // Returns at once after a successful run; a run that found no file or threw leaves the
        // flag false, so a later initProperties call tries again. Order matters: the log factory
        // is installed before logger is replaced, and logger must be the file-based journal before
        // initSystem, printWebtEnvInfo and initPool log through it.
        if ( WebtPropertiesInit.isInited() ) {

            return;

        }

        // global server mode
        SERVER_MODE = Boolean.getBoolean( "webt.server" );

        try {

            // 웹티 기본환경 설정
            props = loadProperties();

            // loadProperties returns null when no file is found; that branch configures nothing
            // beyond SERVER_MODE and leaves the init flag false.
            if ( props != null ) {

                String value = null;

                // default character set
                value = props.getProperty( "defaultCharset" );

                if ( value != null ) {

                    value = value.trim();

                    // A blank or whitespace-only defaultCharset is ignored, leaving
                    // DEFAULT_CHARSET null so initSystem does not set a default charset.
                    if ( !value.equals( "" ) ) {

                        DEFAULT_CHARSET = value;
                        
                    }

                }

                // log directory
                String LOG_DIR = getStringWithDefault( props, "log.dir", null );
                // log file name
                String LOG_FILE = getStringWithDefault( props, "log.file", 
                                                        DEFAULT_LOGFILE_NAME );
                // log level
                String LOG_LEVEL = getStringWithDefault( props, "log.level", 
                                                         DEFAULT_LOG_LEVEL );
                // date inseted in log file name
                String LOG_DATE_FORMAT = 
                    getStringWithDefault( props, "log.file.date.format", 
                                          DEFAULT_DATE_FORMAT );
                // buffer size of log messages 
                int LOG_BUFSIZE = getPositiveIntegerWithDefault( props, 
                                                                 "log.bufsize", 
                                                                 DEFAULT_LOG_BUFFER_SIZE );
                // valid days                                                                 
                int LOG_VALID_DAYS = 
                    getPositiveIntegerWithDefault( props, "log.valid.days", 
                                                   DEFAULT_VALID_DAY );

                // create journal factory to log messages
                WebtJournalFactory factory = 
                    new WebtJournalFactory( WebtLogger.getLogLevel( LOG_LEVEL ),
                                            LOG_DIR,
                                            LOG_FILE,
                                            LOG_BUFSIZE, 
                                            LOG_VALID_DAYS,
                                            LOG_DATE_FORMAT );

                // The factory becomes the default before any logger is fetched, so
                // getDefaultLogger on the next line returns a journal built from these file
                // settings instead of the console journal created at class load.
                WebtLogger.setDefaultFactory( factory );

                logger = WebtLogger.getDefaultLogger();

                // fdl file
                FDL_FILE = getStringWithDefault( props, "fdl.file", null );
                
                // use extended header type
                EXTENDED_HEADER = getBooleanWithDefault( props, "extendedHeader",  false );

                // headerType defaults to DEFAULT_HEADER_TYPE, which was chosen at class load from
                // the tmaxapmgid system property.
                String headerType = 
                    getStringWithDefault( props, "headerType", DEFAULT_HEADER_TYPE );

                if( EXTENDED_HEADER ) {

                    HEADER_TYPE = 1;

                } else {

                    HEADER_TYPE = WebtHeader.getHeaderTypeIndex( headerType );

                }
                
                // check alive
                ENABLE_FAILBACK = 
                    getBooleanWithDefault( props, "monitoring.pool.failback", 
                                           false );
                ENABLE_CHECKALIVE = 
                    getBooleanWithDefault( props, "monitoring.pool.checkAlive", 
                                           false );
                // disalbe logging of check alive 
                DISABLE_CHECKALIVELOG = 
                    getBooleanWithDefault( props, "monitoring.pool.disableCheckAliveLog",
                                           DISABLE_CHECKALIVELOG );

                // monitoring interval
                MONITOR_INTERVAL = 
                    getIntegerWithDefault( props, "monitoring.pool.interval", 
                                           DEFAULT_MONITOR_INTERVAL );

                // check first connection or not
                CHECK_FIRST_CONNECTION = 
                    getBooleanWithDefault(props, "monitoring.checkFirstConnection", 
                                          CHECK_FIRST_CONNECTION);
                                          
                // check first connection count
                CHECK_FIRST_CONNECTION_COUNT = 
                    getPositiveIntegerWithDefault(props, 
                                                  "monitoring.checkFirstConnectionCount", 
                                                  CHECK_FIRST_CONNECTION_COUNT);

                // enable fastbackup 
                ENABLE_FAST_BACKUP = 
                    getBooleanWithDefault( props, "enableFastBackup", false );

                // enable JavaSocketKeepAlive 
                SOCKET_KEEP_ALIVE = 
                    getBooleanWithDefault( props, "enableJavaSocketKeepAlive", false );

                // use rolling down or not
                USE_ROLLING_DOWN = 
                    getBooleanWithDefault( props, "useRollingDown", 
                                           USE_ROLLING_DOWN );
                
                // enable autoclose
                ENABLE_AUTOCLOSE =
	        	    getBooleanWithDefault( props, "jeus.servlet.webt.autoClose.enable", 
	        	                           ENABLE_AUTOCLOSE);		
                
                // default.tpacall.flags is matched by case-insensitive substring, so
                // tpnoreply|TPNOTRAN sets both DEFAULT_TPACALL_TPNOREPLY and
                // DEFAULT_TPACALL_TPNOTRAN and any separator works. TPNOBLOCK does not contain
                // TPBLOCK, so those two flags stay independent, and the fallback text false
                // matches none of the five names.
                String defaultTpacallTpnoreply = 
                    getStringWithDefault( props, "default.tpacall.flags", "false" );                                        
                // default option for tpacall
                if ( defaultTpacallTpnoreply.toUpperCase().indexOf( "TPNOREPLY" ) >= 0 ) {
                    DEFAULT_TPACALL_TPNOREPLY = true;
                }
                
                // default option for tpacall
                if ( defaultTpacallTpnoreply.toUpperCase().indexOf( "TPBLOCK" ) >= 0 ) {
                    DEFAULT_TPACALL_TPBLOCK = true;
                }
                
                // default option for tpacall
                if ( defaultTpacallTpnoreply.toUpperCase().indexOf( "TPNOBLOCK" ) >= 0 ) {
                    DEFAULT_TPACALL_TPNOBLOCK = true;
                }
                
                // default option for tpacall
                if ( defaultTpacallTpnoreply.toUpperCase().indexOf( "TPNOTIME" ) >= 0 ) {
                    DEFAULT_TPACALL_TPNOTIME = true;
                }
      
                // default option for tpacall
                if ( defaultTpacallTpnoreply.toUpperCase().indexOf( "TPNOTRAN" ) >= 0 ) {
                    DEFAULT_TPACALL_TPNOTRAN = true;
                }
                
                LOG_SVCINFO= getBooleanWithDefault( props,"log.svcinfo", false);
                
                // WebtSystem 초기화
                initSystem();
                // The environment report is logged after initSystem so it shows the loaded FDL
                // file and charset; pools, JTC and the admin listener follow, and only if all of
                // them return does the init flag become true.
                printWebtEnvInfo();

                // 웹티 콘넥션풀 실행
                initPool( props, factory );

                // WebtAdmin listener
                initWebtAdminListener();

                // mark WebtProperties as initialized
                WebtPropertiesInit.setInit( true ); 

            } else {

                WebtPropertiesInit.setInit( false );

            }

        } catch ( Exception e ) {

            // Any exception, including a missing required JTC key or a non-numeric webtadmin.port,
            // is printed and marks initialization as not done.
            e.printStackTrace();
            WebtPropertiesInit.setInit( false );

        }

    }

    /** WebtAdmin임을 기다리는 listener를 실행 */
    private static void initWebtAdminListener() {

        // The listener starts only when the webtadmin.port system property is set and runs as a
        // daemon thread, so it does not keep the JVM alive; a non-numeric port throws
        // NumberFormatException, which internalInit treats as a failed initialization.
        logger.dev( "initWebtAdminListener start" );

        String port = System.getProperty( "webtadmin.port", null );

        if ( port != null ) {

            WebtAdminListener listener = 
                new WebtAdminListener( Integer.parseInt( port ) );
            listener.setDaemon( true );
            listener.start();

        }

        logger.dev( "initWebtAdminListener port > " + port );

    }

    /** webt.properties 파일 읽어 Properties 객체에 write */
    private static Properties loadProperties() throws Exception {

        // Returns null rather than throwing when getPropertiesFile finds nothing; errors from
        // opening or parsing propagate to the caller after the stream is closed in finally.
        Properties props = null;
        FileInputStream in = null;

        try {

            File file = getPropertiesFile();

            if ( file != null ) {
                
                in = new FileInputStream( file );
                
            }

            if ( in == null ) {

                if ( logger.isLoggable( 700 ) ) {

                    logger.log( "webt.properties file is not found" );
                    
                }

                return null;

            }

            props = new Properties();
            // Properties.load reads ISO 8859-1 text and treats a backslash as an escape character,
            // which is why addWinSeperator doubles backslashes when the file is rewritten.
            props.load( in );

        } catch ( Exception e ) {

            throw e;

        } finally {

            if ( in != null ) {

                try {

                    in.close();
                    
                } catch ( IOException e ) {

                    e.printStackTrace();
                    
                } 

            }

        }

        return props;

    }

    /** WebtSystem 초기화(fdl file, default character set) */
    public static void initSystem() {

        // A failure building the field key table from FDL_FILE is logged and swallowed, so the
        // charset step below and the rest of initialization still run.
        if ( FDL_FILE != null ) {

            try {

                // fdl field table 생성
                WebtSystem.createDefaultFieldKeyTable( FDL_FILE );
                logger.directLog( MessageUtil.getText( null, 
                                                       5105,
                                                       FDL_FILE ) );

            } catch ( Exception e ) {

                logger.directLog( MessageUtil.getText( null, 
                                                       5106,
                                                       FDL_FILE ), e );

            }

        }

        // default character set
        if ( DEFAULT_CHARSET != null ) {

            WebtSystem.setDefaultCharset( DEFAULT_CHARSET );
            
        }

    }

    /** webt.properties 파일내의 설정된 property 출력 */
    private static void printWebtEnvInfo() {

        // Skips building the whole StringBuffer when the logger would drop level 700 messages.
        if ( !logger.isLoggable( 700 ) ) {

            return;

        }

        StringBuffer buf = new StringBuffer(512);

        buf.append( LS )
           .append( "\t>>>>> WebtSystem Properties <<<<< " );
        buf.append( LS )
           .append( logger.toString() );
        buf.append( LS )
           .append( "\tfdl file                  : " )
           .append( FDL_FILE );
        buf.append( LS )
           .append( "\tdefault character set     : " )
           .append( DEFAULT_CHARSET );
        buf.append( LS )
           .append( "\textended tmax header size : " )
           .append( EXTENDED_HEADER );
        buf.append( LS )
           .append( "\tpool alive check          : " )
           .append( ENABLE_CHECKALIVE );
        buf.append( LS )
           .append( "\tdisable alive check log   : " )
           .append( DISABLE_CHECKALIVELOG );
        buf.append( LS )
           .append( "\tmonitoring interval time  : " )
           .append( MONITOR_INTERVAL )
           .append( LS );

        if ( logger.isLoggable( 700 ) ) {

            logger.log( buf.toString() );
            
        }

    }

    /** 해당 key에 해당하는 String property 값  */
    private static String getStringValue( String key )
        throws WebtConfigException {

        // Reads the static props, so it only works after internalInit or another loader has
        // assigned them.
        return getStringValue( props, key );

    }

    /** Properties 객체로부터 해당 key에 해당하는 String property 값  */
    private static String getStringValue( Properties props, String key )
        throws WebtConfigException {

        // A missing key throws WebtConfigException, unlike the WithDefault variants; a present
        // value is trimmed, so a value of only spaces comes back as an empty string rather than as
        // an error.
        String value = props.getProperty( key );

        if ( value != null ) {

            return value.trim();
            
        }

        throw new WebtConfigException( "required key '" +
                                        key +
                                        "' is not set" );

    }

    /** 해당 key에 해당하는 integer property 값  */
    private static int getIntegerValue( String key ) 
        throws WebtConfigException {

        return getIntegerValue( props, key );

    }

    /** Properties 객체로부터 해당 key에 해당하는 integer property 값  */
    private static int getIntegerValue( Properties props, String key ) 
        throws WebtConfigException {

        // The text is not trimmed before Integer.parseInt, so hostPort=8080 followed by a space
        // fails; a missing key and a non-integer value both throw WebtConfigException, the latter
        // by falling past the empty catch to the final throw.
        String value = props.getProperty( key );

        if ( value != null ) {

            try {

                return Integer.parseInt( value );

            } catch ( NumberFormatException e ) {

            }
            
        } else {

            throw new WebtConfigException( "required key '" +
                                            key + 
                                            "' is not set" );

        }
        
        throw new WebtConfigException( "invalid value '" +
                                        value +
                                        "' for required key '" +
                                        key +
                                        "'" );

    }

    /** 해당 key에 해당하는 String property(없으면 default 값)  */
    private static String getStringWithDefault( String key, String def ) {

        return getStringWithDefault( props, key, def );

    }

    /** Properties 객체로부터 해당 key에 해당하는 String property(없으면 default 값)  */
    private static String getStringWithDefault( Properties props, 
                                                String key, String def) {

        // The default is returned only for a missing key; a key set to blank returns the empty
        // string, which callers such as initJtcPool test for separately.
        String value = props.getProperty( key );

        if ( value != null ) {

            return value.trim();
            
        }
            
        return def;

    }

    /** 해당 key에 해당하는 boolean property(없으면 default 값)  */
    private static boolean getBooleanWithDefault( String key, boolean def ) {

        return getBooleanWithDefault( props, key, def );

    }

    /** Properties 객체로부터 해당 key에 해당하는 boolean property(없으면 default 값) */
    private static boolean getBooleanWithDefault( Properties props, 
                                                  String key, boolean def ) {

        String value = props.getProperty( key );

        if ( value != null ) {

            // Only a trimmed, case-insensitive true gives true; any other present value, such as
            // yes or 1, gives false rather than the default.
            return "true".equalsIgnoreCase( value.trim() ) ? true : false;
            
        }

        return def;

    }

    /** 해당 key에 해당하는 int property(없으면 default 값) */
    private static int getIntegerWithDefault( String key, int def ) {

        return getIntegerWithDefault( props, key, def );

    }

    /** Properties 객체로부터 해당 key에 해당하는 int property(없으면 default 값) */
    private static int getIntegerWithDefault( Properties props, 
                                              String key, int def ) {

        // As in getIntegerValue the text is not trimmed; an unparsable value is logged at debug
        // level and the default returned, so a typo never stops start-up.
        String value = props.getProperty( key );

        if( value != null ) {

            try {

                return Integer.parseInt( value );

            } catch( NumberFormatException e ) {

                logger.debug( "invalid value '" + value + "' for key '" + key + "'" );

            }
            
        }

        return def;

    }

    /** 해당 key에 해당하는 positive int property(없으면 default 값) */
    private static int getPositiveIntegerWithDefault( String key, int def ) {

        return getPositiveIntegerWithDefault( props, key, def );

    }

    /** Properties 객체로부터 해당 key에 해당하는 positive int property(없으면 default 값) */
    private static int getPositiveIntegerWithDefault( Properties props, 
                                                      String key, int def ) {

        // Accepts only values above zero: 0, -5 and unparsable text all give def, so tpTimeout=0
        // yields DEFAULT_TP_TIMEOUT, 60. When def itself is not positive, as with
        // DEFAULT_VALID_DAY, that def is still returned unchanged.
        int value = getIntegerWithDefault( props, key, def );

        return value > 0 ? value : def;

    }

    /** 콘넥션풀 실행 */
    private static void initPool( Properties props, 
                                  WebtJournalFactory factory ) {

        // enable connection pool
        boolean ENABLE_CONNECTIONPOOL = 
            getBooleanWithDefault( props, "enableConnectionPool", false );

        // create connection pool groups if they are set
        String value = getStringWithDefault( props, "connectionPool.groups", null );

        // configure connection group pools
        if ( ENABLE_CONNECTIONPOOL && value != null ) {

            // Groups are built only when enableConnectionPool is true and connectionPool.groups is
            // set, and the monitor starts after every group exists; initJtcPool below runs whether
            // or not pooling is enabled.
            configureConnectionPools( props, value );
           
            WebtConnectionPool.startMonitor( MONITOR_INTERVAL,
                                             ENABLE_CHECKALIVE,
                                             ENABLE_FAILBACK );

        }

        // JTC initialization        
        initJtcPool( factory );

    }

    /** tux.*.의 parameter를 통해 tuxedo connection pool 실행 */
    private static void initJtcPool( WebtJournalFactory factory ) {

        // 콘넥션풀 실행을 위한 로컬서버명 획득 
        String localName = getStringWithDefault( "tux.local.name", null );

        // Without tux.local.name, or with it blank, no JTC runtime is created and the rest of this
        // method is skipped; every read here uses the static props set by internalInit.
        if( localName == null || localName.equals("") ) {

            return;

        }
        
        JTC_TEST_RECOVER = 
            getBooleanWithDefault( "tux.test.recover", false );
            
        JTC_TEST_XID = 
            getBooleanWithDefault( "tux.test.xid.add", false );            

        // 로컬서버의 콘넥션풀 런타임생성을 위한 각종 property 획득 
        int bufferSize = 
            getIntegerWithDefault( "tux.buffer.size", DEFAULT_TUXBUF_SIZE );
        int blockTimeout = 
            getIntegerWithDefault( "tux.default.timeout", DEFAULT_TUX_TP_TIMEOUT );            
        int txtimeout = 
            getIntegerWithDefault( "tux.default.txtimeout", DEFAULT_TUX_TX_TIMEOUT );
        int readTimeout = 
            getIntegerWithDefault( "tux.default.readtimeout", DEFAULT_TUX_READ_TIMEOUT );
        // The default interval of 0 keeps the alive monitor off; only a positive value makes
        // setAliveMonitor run below, with pingTimeout defaulting to 0.
        JTC_ALIVE_INTERVAL = getIntegerWithDefault( "tux.alive.monitor.interval", 0 );
        
        String pingServiceName = 
            getStringWithDefault( "tux.alive.monitor.svcname", DEFAULT_JTC_PING_SERVICE );
            
        int pingTimeout = getIntegerWithDefault( "tux.alive.monitor.timeout", 0 );

        // server policy related parameters
        int inboundThreadPoolSize = 
            getIntegerWithDefault( "tux.inbound.threadpool", 1 );
        // When the listen keys are absent, an empty IP and port -1 are passed to TuxedoLocalDomain
        // unchanged.
        String localIpAddress = 
            getStringWithDefault( "tux.local.listen.ip", "" );
        int localPortNo = 
            getIntegerWithDefault( "tux.local.listen.port", -1 );

        getStringWithDefault( "tux.local.logging", "none" );             
        // getLoggingType maps hex and string to their constants and anything else to
        // PACKET_LOGGING_NONE; the start and end bounds default to 0 and Integer.MAX_VALUE.
        int logging = getLoggingType( getStringWithDefault( "tux.local.logging", "none") );
        int loggingStart = getIntegerWithDefault( "tux.local.logging.start", 0 );
        int loggingEnd = 
                getIntegerWithDefault( "tux.local.logging.end", Integer.MAX_VALUE );    
                        
        // logger
        WebtLogger.addFactory( localName, factory );

        // The same factory built in internalInit is registered under the local domain name first.
        // TuxedoManager.init takes this local domain, and the runtime it returns receives all
        // remote, cluster and service setup before start is called.
        TuxedoLocalDomain local = 
            new TuxedoLocalDomain( localName, bufferSize, blockTimeout, 
                                   txtimeout, readTimeout, inboundThreadPoolSize,
                                   localIpAddress, localPortNo, logging,
                                   loggingStart, loggingEnd );

        // 콘넥션풀 런타임 생성 및 실행
        TuxedoManager runtime = TuxedoManager.init( local );
        
        // check alive monitor for connection   
        if ( JTC_ALIVE_INTERVAL > 0 ) {
            
            runtime.setAliveMonitor( pingServiceName, 
                                     JTC_ALIVE_INTERVAL, pingTimeout ); 
            
        }
        
        //FML file 설정 
        String table = 
            getStringWithDefault( "tux.default.table", null );
             
        // Three optional FML sources are applied in this order: the tux.default.table value, then
        // tux.default.table.file with true and tux.default.table.file.16 with false as the second
        // argument of setFMLTableFromFile.
        if( table != null ) 
        {
            local.setFMLTable( table );
        }
        
        String fmlfile = 
            getStringWithDefault( "tux.default.table.file", null );
        
        if( fmlfile != null ) 
        {
            local.setFMLTableFromFile( fmlfile, true );
        }
        
        fmlfile = 
            getStringWithDefault( "tux.default.table.file.16", null );
        
        if( fmlfile != null ) 
        {
            local.setFMLTableFromFile( fmlfile, false );
        }
             
        // jeus service 설정
        String beans = getStringWithDefault( "tux.beans.service.list", null );

        // Bean and EJB inbound services are registered on the local domain with isNew false;
        // reconfigJTCEjb later uses the same helpers with isNew true.
        if ( beans != null ) {

            configureBeansService( local, beans.trim() );
            
        }

        String ejbs = getStringWithDefault( "tux.ejbs.service.list", null );

        if ( ejbs != null ) {

            configureEjbsService( local, ejbs.trim() );
            
        }

        // configure tuxedo remote domain
        String remoteNames = getStringValue( "tux.remote.name.list" );
        
        // clustered domain names
        String clusterNames = 
            (String) props.getProperty( "tux.cluster.name.list" );
                        
        // tux.remote.name.list is required: getStringValue throws when it is absent, which ends
        // initialization through internalInit's catch. Remote domains are configured before
        // clusters, and the remote map is what runtime.start receives.
        TreeMap remotes = 
            configureRemoteDomain( runtime, remoteNames.trim(), clusterNames );

        // Clusters are set on the runtime only when tux.cluster.name.list exists; an empty value
        // still calls setClusterList, with an empty map.
        if ( clusterNames != null ) {
            
            TreeMap clusters = configureClusteredDomain( runtime, clusterNames.trim() );
            runtime.setClusterList( clusters );
            
        }
         
        
        String DEFAULTREMOTE = 
            getStringWithDefault( "tux.default.remote", null );
        
        // tux.default.remote is passed as read, null when the key is unset.
        runtime.setDefaultRemote( DEFAULTREMOTE );

        if ( logger.isLoggable( 700 ) ) {

            logger.log( local.configuration() );
            
        }

        // start receives the remote map only after the default remote, clusters and every service
        // are registered on the runtime.
        runtime.start( remotes );       
        
        // MBean 등록 
        String register =
        	getStringWithDefault( "tux.mbean", "false" );     
        
        logger.log("tux.mbean : "+register);
        // tux.mbean accepts exactly T, or true in any case; only then is the JtcAdmin MBean
        // registered and the service MBeans initialised.
        if (register.equals("T") || register.equalsIgnoreCase("true")) {
        	WebtMBeanServerRegister.registerMBean(new JtcAdmin(), "jtcadmin",  
        			                               		   "JTCConnectionGroup");
        	TuxedoManager.getManager().initJeusSvcMBean();    			                               		                  		          	
        }
         

        // Remote domains are logged after start in TreeMap key order, which means sorted by domain
        // name.
        if ( logger.isLoggable( 700 ) ){
            
            Iterator it = remotes.values().iterator();
            
            while( it.hasNext() ){
                
                TuxedoRemoteDomain rd = (TuxedoRemoteDomain) it.next();
                logger.log( rd.toString() );
            }            
        }
    }
    
    /**
     * Start-up form: reads the static props and registers with isNew false.
     */
    private static void configureBeansService( TuxedoLocalDomain local, 
                                               String value) {
        
        configureBeansService( props, local, value, false );
        
    }

    private static void configureBeansService( Properties props, 
                                               TuxedoLocalDomain local, 
                                               String value, 
                                               boolean isNew ) {
        
        // Each comma-separated name needs tux.beans.<name>.class; a missing class key throws
        // WebtConfigException and the names after it are not added. For a list svcA, svcB the keys
        // read are tux.beans.svcA.class and tux.beans.svcB.class.
        StringTokenizer tokens = new StringTokenizer( value, "," );
        
        while( tokens.hasMoreTokens() ) {

            String serviceName = tokens.nextToken().trim();
            String className = 
                getStringValue( props, "tux.beans." + serviceName + ".class" );

            BeansServiceDescriptor service = new BeansServiceDescriptor( serviceName, className );
            local.addService( service, isNew );

        }
        
    }

    /** webt.properties file의 connectionPool.groups로 지정된 group들을 생성 */
    private static void configureConnectionPools( Properties props, 
                                                  String value ) {
        
        // Groups are created in the order written in connectionPool.groups, and a clustered group
        // looks up its targets at creation, so each shared target must appear earlier in the list.
        // A WebtConfigException from one group stops the loop and propagates; createGroup only
        // logs other failures.
        List<String> groups = new ArrayList<String>();
        
        String[] tokens = value.split(",");

        for ( int i=0; i<tokens.length; i++ ) {

            String groupName = tokens[i].trim();
            createGroup( props, groupName );            
            groups.add( groupName );

        }

        // register WebtAdmin MBean
        String register = getStringWithDefault( "webt.mbean", "false" );

        try {

            // webt.mbean is read from the static props, not from the props argument, and accepts
            // T, or true in any case; a WebtExternalResourceException during registration is
            // ignored so the pools already built stay in place.
            if ( register.equals( "T" ) || 
                 register.equalsIgnoreCase( "true" ) ) {

                  WebtAdmin webtadmin = new WebtAdmin();

                  webtadmin.setCheckAlive( ENABLE_CHECKALIVE );
                  webtadmin.setFailBack( ENABLE_FAILBACK );
                  webtadmin.setInterval( MONITOR_INTERVAL );
                  webtadmin.setFdlFile( FDL_FILE );
                  webtadmin.setAutoClose( ENABLE_AUTOCLOSE );

                  WebtMBeanServerRegister.registerMBean( webtadmin, 
                                                   "webtconnadmin",  
                                                   "WebtConnAdmin" );

            }

        } catch( WebtExternalResourceException ex ) {

            // ignore
            
        }

    }

    private static WebtConnectionGroup createClusteredGroup( Properties props,
                                                             String groupName ) {
   
        // Builds a clustered group over shared groups that must already be registered in
        // WebtConnectionPool; connectTimeout follows the positive-only rule, so 0 gives
        // DEFAULT_CONNECTION_TIMEOUT, 20.
        int CONNECTION_TIMEOUT = 
            getPositiveIntegerWithDefault( props,
                                           "connectionPool." + 
                                            groupName + 
                                            ".connectTimeout", 
                                           DEFAULT_CONNECTION_TIMEOUT );
    
        // cluster is required and throws when missing; clusterBackup is optional, and its absence
        // is swallowed below, leaving backup null.
        String clusteres = 
            getStringValue( props,
                            "connectionPool." + groupName + ".cluster" );
            
        String backup = null;
        
        try {
            
        backup = 
            getStringValue( props,
                            "connectionPool." + 
                             groupName + 
                             ".clusterBackup" );
        
        } catch( WebtConfigException wce ) {
            
            ;
            
        }

        String HMSNAME = 
            getStringWithDefault( props, 
                                  "connectionPool." + 
                                   groupName + 
                                   ".jmsName", null );
        
        String HMSTYPE = 
            getStringWithDefault( props, 
                                  "connectionPool." + 
                                   groupName + 
                                   ".jmsType", null );
                            
        ClusteredWebtConnectionGroup group; 
        
        // Without jmsName a plain ClusteredWebtConnectionGroup is built; with it, jmsType picks a
        // factory class by case-insensitive match on queue, topic, xaqueue or xatopic, and a
        // missing or other type throws WebtException with code 32.
        if ( HMSNAME == null ) {
            
            group = new ClusteredWebtConnectionGroup( groupName );
                        
        } else {
            
            if ( HMSTYPE == null ) {

                throw new WebtException(32, " hms type is not set ");

            } else if ( HMSTYPE.equalsIgnoreCase("queue") ) {
                
                group = 
                    new WebtClusteredQueueConnectionFactory( groupName, 
                                                             HMSNAME );
                
            } else if ( HMSTYPE.equalsIgnoreCase("topic") ) {
                
                
                group = 
                    new WebtClusteredTopicConnectionFactory( groupName, 
                                                             HMSNAME );
                
            } else if ( HMSTYPE.equalsIgnoreCase("xaqueue") ) {

                group = 
                    new WebtClusteredXAQueueConnetionFactory( groupName, 
                                                              HMSNAME );
                
            } else if ( HMSTYPE.equalsIgnoreCase("xatopic") ) {
                
                group = 
                    new WebtClusteredXATopicConnectionFactory( groupName, 
                                                               HMSNAME );
                
            } else {
                
                throw new WebtException(32, 
                                        " hms type is not set ");
                
            } 
        }

        // Target names are not trimmed, so cluster=a, b looks up b with its leading space. Each
        // target must exist and report type shared, otherwise WebtConfigException is thrown, which
        // createGroup passes on.
        StringTokenizer tokens2 = new StringTokenizer( clusteres, "," );
        
        while( tokens2.hasMoreTokens() ) {

             String targetName = tokens2.nextToken();                 
             WebtConnectionGroup target = 
                 WebtConnectionPool.getGroup( targetName );
                    
           if ( target == null 
                || !"shared".equalsIgnoreCase( target.getType() ) ) {

                throw new WebtConfigException("invalid cluster target " + 
                                                 targetName );
                 
            }
            
            group.addConnectionGroup( targetName, target );

        }
           
        group.setTimeout( CONNECTION_TIMEOUT );  
        
        // The backup name is looked up now and cast to ClusteredWebtConnectionGroup, so it should
        // name a clustered group created earlier in the list; a name not in the pool passes null
        // to setBackupGroup.
        if ( backup != null ) {
            
            group.setBackupGroup((ClusteredWebtConnectionGroup)WebtConnectionPool.getGroup( backup ));
            
        }
        
        // Registration comes last, so a group that fails any check above is never placed in the
        // pool.
        WebtConnectionPool.putConnectionGroup( groupName, group );

        return group;
    }

    private static WebtConnectionGroup createConnectionGroup( Properties props,
                                                              String groupName ) 
        throws Exception {

        // hostAddr and hostPort are the only required keys for a shared group, and each missing
        // one throws WebtConfigException; every other setting falls back to a class default or
        // null.
        String HOSTADDR = 
            getStringValue( props, 
                            "connectionPool." + 
                             groupName + 
                             ".hostAddr" );
        int HOSTPORT = 
            getIntegerValue( props, 
                             "connectionPool." + 
                              groupName + 
                              ".hostPort" );
        String HOSTBACKUPADDR = 
            getStringWithDefault( props, 
                                  "connectionPool." + 
                                   groupName + 
                                   ".hostBackupAddr",
                                   null );
        // A backup port of -1 is passed when hostBackupPort is absent or not an integer.
        int HOSTBACKUPPORT = 
            getIntegerWithDefault( props, 
                                   "connectionPool." + 
                                    groupName + 
                                    ".hostBackupPort", -1 );
        boolean ENCRYPTION = 
            getBooleanWithDefault( props, 
                                   "connectionPool." + 
                                    groupName + 
                                    ".encryption",
                                   DEFAULT_ENCRYPTION_POLICY );
        boolean CHECK = 
            getBooleanWithDefault( props, 
                                   "connectionPool." + 
                                    groupName + 
                                    ".check", 
                                   DEFAULT_CHECK_ACQUIRED );
        String USERNAME = 
            getStringWithDefault( props, 
                                  "connectionPool." + 
                                   groupName + 
                                   ".userName", 
                                   null );
        String USERPASSWD = 
            getStringWithDefault( props, 
                                  "connectionPool." + 
                                   groupName + 
                                   ".userPasswd",  
                                   null );
        String DOMAINNAME = 
            getStringWithDefault( props, 
                                  "connectionPool." + 
                                   groupName + 
                                   ".domainName", null );
        String DOMAINPASSWD = 
            getStringWithDefault( props, 
                                  "connectionPool." + 
                                   groupName + 
                                   ".domainPasswd", null );
        boolean PROVISION = 
            getBooleanWithDefault( props, 
                                   "connectionPool." + 
                                    groupName + 
                                    ".fair.provision", 
                                    DEFAULT_PROVISION );
        int POOL_INITSIZE = 
            getIntegerWithDefault( props, 
                                   "connectionPool." + 
                                    groupName + 
                                    ".initCapacity", 
                                    DEFAULT_INIT_POOL );
        int POOL_MAXSIZE = 
            getIntegerWithDefault( props, 
                                   "connectionPool." + 
                                    groupName + 
                                    ".maxCapacity", 
                                    DEFAULT_MAX_POOL );
        int POOL_RATE = 
            getIntegerWithDefault( props, 
                                   "connectionPool." + 
                                    groupName + 
                                    ".incrementRate", 
                                    DEFAULT_INCREASE_RATE );
        int MAXIDLE_TIME = 
            getIntegerWithDefault( props, 
                                   "connectionPool." + 
                                    groupName + 
                                    ".maxIdleTime", 
                                    DEFAULT_IDLE_TIME );
        int TPTIMEOUT = 
            getPositiveIntegerWithDefault( props, 
                                           "connectionPool." + 
                                            groupName + 
                                            ".tpTimeout", 
                                            DEFAULT_TP_TIMEOUT );
        int TXTIMEOUT = 
            getPositiveIntegerWithDefault( props, 
                                           "connectionPool." + 
                                            groupName + 
                                            ".txTimeout", 
                                            DEFAULT_TX_TIMEOUT );
        int TX_BLOCKTIMEOUT = 
            getPositiveIntegerWithDefault( props, 
                                           "connectionPool." + 
                                            groupName + 
                                            ".txBlockTimeout", 
                                            DEFAULT_TXBLOCK_TIMEOUT );
        int CONNECTION_TIMEOUT = 
            getPositiveIntegerWithDefault( props, 
                                           "connectionPool." + 
                                            groupName + 
                                            ".connectTimeout", 
                                            DEFAULT_CONNECTION_TIMEOUT );
        // checkAliveTimeout shares DEFAULT_CONNECTION_TIMEOUT as its fallback, so both timeouts
        // are 20 unless set.
        int CHECK_ALIVE_TIMEOUT = 
            getPositiveIntegerWithDefault( props, 
                                           "connectionPool." + 
                                            groupName + 
                                            ".checkAliveTimeout", 
                                            DEFAULT_CONNECTION_TIMEOUT );
        // This local HEADER_TYPE string is separate from the static int of the same name; per
        // group it defaults to DEFAULT_HEADER_TYPE, not to the global headerType key.
        String HEADER_TYPE = 
            getStringWithDefault( props, 
                                  "connectionPool." + 
                                   groupName + 
                                   ".header.type", 
                                   DEFAULT_HEADER_TYPE );
        
        String HMSNAME = 
            getStringWithDefault( props, 
                                  "connectionPool." + 
                                   groupName + 
                                   ".jmsName", null );
       
        String HMSTYPE = 
            getStringWithDefault( props, 
                                  "connectionPool." + 
                                   groupName + 
                                   ".jmsType", null );

        // event facility
        int EVENT_FLAG = 0;
         
        // EVENT_FLAG stays 0 unless enableEvent is true, and only then does eventSvcType become a
        // required key.
        boolean ENABLE_EVENT = 
            getBooleanWithDefault( props, 
                                   "connectionPool." + 
                                    groupName + 
                                    ".enableEvent", false );
                                    
        boolean SINGLE_THREAD =
            getBooleanWithDefault( props, 
                                   "connectionPool." + 
                                    groupName + 
                                    ".singleThread", false );                            

        String HANDLER_NAME = null;

        if ( ENABLE_EVENT ) {

            String events = 
                getStringValue( props,
                                "connectionPool." + 
                                groupName + 
                                ".eventSvcType" );
                                
            StringTokenizer lists = new StringTokenizer( events, "," );
                                
            // build the event bit mask from the configured event types
            while( lists.hasMoreTokens() ) {
                
                // Tokens are trimmed and matched in any case, and unknown names add nothing. Bits
                // are broadcast 2, notify 4, sendtocli 8 and acall 0x10, while all ORs in 0x7f,
                // which contains each of them; broadcast,notify gives 2 | 4 = 6, and all,acall
                // stays 0x7f.
                String eventType = lists.nextToken().trim();

                if ( eventType.equalsIgnoreCase( "all" ) ) {

                    EVENT_FLAG |= 0x7f;

                } else if ( eventType.equalsIgnoreCase( "broadcast" ) ) {

                    EVENT_FLAG |= 2;
                    
                } else if( eventType.equalsIgnoreCase( "sendtocli" ) ) {
                    
                    EVENT_FLAG |= 8;
                    
                } else if ( eventType.equalsIgnoreCase( "notify" ) ) { 
                    
                    EVENT_FLAG |= 4;
                    
                } else if ( eventType.equalsIgnoreCase( "acall" ) ) { 
                    
                    EVENT_FLAG |= 0x10;
                                        
                }
                
         
            }

            // Class.forName loads the handler class while the group is built, so a misspelt
            // eventHandler fails here and createGroup logs the ClassNotFoundException without
            // creating the group. In singleThread mode the handler is optional and is loaded only
            // when named.
            HANDLER_NAME = 
                getStringWithDefault( props, 
                                      "connectionPool." + 
                                      groupName + 
                                      ".eventHandler", null );

            if ( SINGLE_THREAD ) {
                
                if ( HANDLER_NAME != null ) { 
                   
                    Class.forName( HANDLER_NAME );
                } 
            } else {
                
                Class.forName( HANDLER_NAME );
            }                      
        }

        return WebtConnectionPool.createGroup( groupName, HOSTADDR,
                                               HOSTPORT, 
                                               HOSTBACKUPADDR, 
                                               HOSTBACKUPPORT,
                                               ENCRYPTION, 
                                               USERNAME, 
                                               USERPASSWD, 
                                               DOMAINNAME, 
                                               DOMAINPASSWD,
                                               POOL_INITSIZE, 
                                               POOL_MAXSIZE, 
                                               POOL_RATE, 
                                               MAXIDLE_TIME, 
                                               PROVISION,
                                               CONNECTION_TIMEOUT, 
                                               TPTIMEOUT, 
                                               TXTIMEOUT, 
                                               TX_BLOCKTIMEOUT, 
                                               CHECK_ALIVE_TIMEOUT,
                                               HEADER_TYPE, 
                                               CHECK, 
                                               ENABLE_EVENT,
                                               EVENT_FLAG, 
                                               HANDLER_NAME, 
                                               ENABLE_AUTOCLOSE, 
                                               HMSNAME, 
                                               HMSTYPE, 
                                               SINGLE_THREAD );

    }

    private static TreeMap configureClusteredDomain( TuxedoManager runtime, 
                                                     String value ) {

        // An empty list returns an empty map, and blank names between commas are skipped, so a,,b
        // configures a and b.
        TreeMap clusters = new TreeMap();

        if ( value.equals( "" ) ) {
            
            return clusters;
            
        }
    
        String[] namelist = value.split(",");

        for ( int i=0; i<namelist.length; i++ ) {

            String clusterName = namelist[i];
            clusterName = clusterName.trim();

            if (clusterName == null || clusterName.equals("")) {
                        
                        continue;
                        
            }

            // tux.<cluster>.remote.name.list is required and throws when absent; its entries are
            // trimmed into remoteList.
            String remotes = 
                getStringValue( "tux." + clusterName + ".remote.name.list");

            remotes.trim();
                    
            ArrayList remoteList = new ArrayList();

            if (remotes != null && !remotes.equals("")) {
               
                String[] namelist2 = remotes.split(",");

                for (int j=0; j<namelist2.length; j++) {
                    
                    String remoteName = namelist2[j];
                    remoteName = remoteName.trim();
                    remoteList.add(remoteName);
                }
            }

            // 예외없이 LeastRequest와 ACALL을 받아오는 경우 기본값 갖도록
            int loadbalancing;
            long noentTime;
            boolean acallRetry;

            // availableTime is given in seconds and turned into milliseconds as a long: 5 gives
            // 5000, while 0, a negative or an unparsable value gives 0.
            acallRetry = getBooleanWithDefault("tux." + clusterName + ".acallRetry", false);
            noentTime = 
                getPositiveIntegerWithDefault("tux." + 
                        clusterName + ".availableTime", 0) * 1000L;
            try
            {
                // LR, LRR and least_running_request, in any case, select 1; any other text or a
                // missing key selects 0.
                String loadBalancing = getStringValue("tux." + clusterName + ".loadbalancing");
                
                if(loadBalancing.equalsIgnoreCase("LR") ||
                   loadBalancing.equalsIgnoreCase("LRR") ||
                   loadBalancing.equalsIgnoreCase("least_running_request")) {
                    
                    loadbalancing = 1;
                    
                } else {
                    
                    loadbalancing = 0;
                    
                }
            }
            catch(WebtConfigException e)
            {
                loadbalancing = 0;
            }
            
            // Each cluster is stored under its trimmed name; initJtcPool hands this map to
            // setClusterList.
            clusters.put(clusterName, 
                         new TuxedoClusteredDomainInfo(clusterName,
                                                       remoteList,
                                                       loadbalancing,
                                                       noentTime,
                                                       acallRetry));    

            // The cluster's own tux.<cluster>.svc services are registered with remote false,
            // through runtime.add rather than addRemoteService.
            addServiceName(clusterName, runtime, false);
        }
        
        return clusters;
    }
    
    private static TreeMap configureRemoteDomain( TuxedoManager runtime, 
                                                  String value, 
                                                  String clusternames ) {

        TreeMap remotes = new TreeMap();

        StringTokenizer tokenizer = new StringTokenizer( value, "," );

        while (tokenizer.hasMoreTokens() ) {

            String domainName = tokenizer.nextToken().trim();

            // Per-domain buffer size and timeouts default to INVALID_TIMEOUT_VALUE, -1, when
            // unset; thread min and max default to 1 and compress.size to 0.
            int bufferSize  = 
                getIntegerWithDefault( "tux." + domainName + ".buffer.size", 
                                       INVALID_TIMEOUT_VALUE );
            int tpTimeout = 
                getIntegerWithDefault( "tux." + domainName + ".default.timeout", 
                                       INVALID_TIMEOUT_VALUE );
            int txtimeout = 
                getIntegerWithDefault( "tux." + domainName + ".default.txtimeout", 
                                       INVALID_TIMEOUT_VALUE );
            int readTimeout = 
                getIntegerWithDefault( "tux." + domainName + ".default.readtimeout", 
                                       INVALID_TIMEOUT_VALUE );
            int min = 
                getIntegerWithDefault( "tux." + domainName + ".thread.min", 1);
            int max = 
                getIntegerWithDefault( "tux." + domainName + ".thread.max", 1);
            int compressThreshold = 
                getIntegerWithDefault( "tux." + domainName + ".compress.size", 0);
            // logging
            int inLogging = 
                getLoggingType( getStringWithDefault( 
                        "tux." + domainName + ".in.logging", "none" ) );
            int inLoggingStart = 
                getIntegerWithDefault( "tux." + domainName + ".in.logging.start", 0 );
            int inLoggingEnd = 
                getIntegerWithDefault( "tux." + domainName + ".in.logging.end", 
                                       Integer.MAX_VALUE);
            
            int outLogging = 
                getLoggingType( getStringWithDefault( 
                        "tux." + domainName + ".out.logging", "none" ) );     
            
            int outLoggingStart = 
                getIntegerWithDefault( "tux." + domainName + ".out.logging.start", 0);
            
            int outLoggingEnd = 
                getIntegerWithDefault( "tux." + domainName + ".out.logging.end", 
                                       Integer.MAX_VALUE);
                    
            TuxedoRemoteDomain remote = 
                new TuxedoRemoteDomain( domainName, bufferSize, tpTimeout, 
                                        txtimeout, readTimeout, min, max, 
                                        compressThreshold, inLogging,
                                        inLoggingStart, inLoggingEnd,
                                        outLogging, outLoggingStart,
                                        outLoggingEnd);
                                    

            // set main address
            String mainAddr = 
                getStringWithDefault( "tux." + domainName + ".addr", 
                                      getStringWithDefault( 
                                              "tux." + domainName + ".addr.0",
                                               null) );

            // The main address comes from tux.<d>.addr or else tux.<d>.addr.0, and port and
            // interval follow the same pattern with defaults 0 and 20; the inner lookup always
            // runs first to supply the outer default.
            int mainPort = 
                getIntegerWithDefault( "tux." + domainName + ".port", 
                                       getIntegerWithDefault( 
                                              "tux." + domainName + ".port.0", 
                                               0) );
            int mainInterval = 
                getIntegerWithDefault( 
                                     "tux." + domainName + ".interval",
                                      getIntegerWithDefault( 
                                       "tux." + domainName + ".interval.0", 
                                        20 ) );
                                                    
            // A missing address or a port below 1024 is rejected: port 1024 passes, 1023 throws
            // WebtConfigException naming the domain.
            if ( mainAddr == null || mainPort < 1024 ) {
                    
                throw new WebtConfigException("tuxedo domain address of " + 
                                               domainName + " is not specified for");
            }

            String newerString = 
                getStringWithDefault( "tux." + domainName + ".newer", "false" );
            
            boolean newer = false;
            
            // Only true, in any case, sets newer; any other text leaves it false.
            if ( newerString.equalsIgnoreCase("true") ) {
                newer =true;
            }
            
            remote.setNewer( newer );
            remote.setMainAddress( mainAddr, mainPort, mainInterval );

            boolean notx = getBooleanWithDefault( "tux." + domainName + ".notx", false );
            
            remote.setNotx( notx );
            
            
            String backup = getStringWithDefault( "tux." + domainName + ".backup", null );            
            
            // tux.<d>.backup is passed as read, null when unset.
            remote.setBackupInfo( backup );            

            // set mirror addresses
            for ( int i = 1; i < 3; i++ ) {

                // Only mirror slots 1 and 2 are read; a slot is added when it has an address and a
                // port strictly above 1024, and a slot missing either is dropped without error.
                String addr = 
                    getStringWithDefault( "tux." + domainName + ".addr." + i, null );
                int port = 
                    getIntegerWithDefault( "tux." + domainName + ".port." + i, 0 );
                int interval = 
                    getIntegerWithDefault( "tux." + domainName + ".interval." + i, 
                                            20 );

                if ( addr != null && port > 1024 ) {

                    remote.addMirrorAddress( addr, port, interval );

                }

            }

            // Services are registered before the domain goes into the map; a name repeated in the
            // list replaces its earlier TreeMap entry while its services are added again.
            addServiceName( domainName, runtime, true );
            remotes.put( domainName, remote );

        }

        return remotes;

    }
    
    
    private static String getServiceNames( Properties props, 
                                         String domainName ) {
            
        // Returns null when tux.<d>.svc is absent, which makes addServiceName do nothing.
        return 
            getStringWithDefault( props, 
                                  "tux." + domainName + ".svc", 
                                   null );
    }
    
    private static void addServiceName( String domainName, 
                                        TuxedoManager runtime, 
                                        boolean remote ) {

        // Start-up form: reads the static props and registers with isNew false.
        addServiceName( props,
                        domainName, 
                        runtime, 
                        remote, 
                        false );
        
    }
    
    private static void addServiceName( Properties props, 
                                        String domainName, 
                                        TuxedoManager runtime, 
                                        boolean remote,
                                        boolean isNew) {

        String svcs = 
            getServiceNames( props, domainName );
        
        if ( svcs != null ) {
            
            // Service names are split on commas and any whitespace, so A, B followed by a tab and
            // C yields A, B and C; empty tokens never appear.
            StringTokenizer tokenizer1 = new StringTokenizer( svcs, ", \t\n\r\f" );
            
            while ( tokenizer1.hasMoreTokens() ) {

                String svcName = 
                    tokenizer1.nextToken().trim();
                
                // remote picks addRemoteService for remote domains and add for clustered ones;
                // isNew is true only from reconfigJTCService, between its initNewServiceInfo and
                // changeNewServiceInfo calls.
                if ( remote ) {
                    
                    runtime.addRemoteService( svcName, domainName, isNew );
                    
                } else {
                    
                    runtime.add( svcName, domainName, isNew );
                    
                }
            }
        }
    }
    
    
    public static void reconfigLogger() {

    	// Reloads the file without replacing the static props; a load error becomes
    	// WebtConfigException carrying the cause text.
    	Properties props = null;
    	try
    	{
        props = loadProperties();
    	}
    	catch ( Exception e )
    	{
    	throw new WebtConfigException("fail load properties file [" + e.toString() + "]");
    	}
    	reconfigLogger( props );

    }

    public static void addGroup( String[] groupList, long timeout ) {

    	// Reloads the file into the static props, so later startMonitor() calls see the new file
    	// too. A null groupList recreates every group; otherwise only the listed groups are
    	// rebuilt.
    	try
    	{
            props = loadProperties();
    	}
    	catch ( Exception e )
    	{
     
            throw new WebtConfigException("fail load configuration file");
    	}
    	
    	// A missing file gives null from loadProperties and is reported the same way as a load
    	// error.
    	if ( props == null )
    	{
            throw new WebtConfigException("fail load configuration file");
    	}
    	   
    	if ( groupList == null ){
    		// all
    		restartAllGroups( props, timeout );
    		return;
    	} 
  
    	createGroup( props,  groupList, timeout );
    	
    }
    
    private static void createGroup( Properties props, String[] groupList, long timeout ){
        
        // Names are checked against connectionPool.groups before anything changes; then the
        // monitor stops, in-use connections are awaited, and each listed group is removed if
        // present and rebuilt. endReconfig runs in finally, so the monitor restarts even when a
        // check or a rebuild throws.
        try {
        	isGroupInProps( props, groupList );
            checkCanStartReconfig( timeout, true );
            
            for ( int i = 0; i < groupList.length; i++ ){
                
                String groupName = groupList[i];
                
            	WebtConnectionGroup preGroup = 
                    WebtConnectionPool.getGroup( groupName );
            	
            	if ( preGroup != null ){
            	    
            		// Removing first lets createGroup register a fresh group under the same name.
            		removeGroup( new String[] {groupName} );
                    
            	}
            	
                createGroup( props, groupName );                 
            }
        } finally {
        	endReconfig( true );
        }
    }
    
    
    private static void isGroupInProps( Properties props, String[] checkGroup){
    	// connectionPool.groups must be present; each requested name is trimmed in place in the
    	// caller's array and must equal one trimmed entry, so with groups=a, b a request for b
    	// with a leading space passes and the array then holds b.
    	String propsGroups = props.getProperty("connectionPool.groups", null);
    	String[] propsGroup = propsGroups.split(",");
    	
    	boolean check = true;
    	for ( int i=0; i<checkGroup.length; i++){
    		check = false;
    		checkGroup[i] = checkGroup[i].trim();
    		
    		for ( int j=0; j<propsGroup.length; j++){
    			propsGroup[j] = propsGroup[j].trim();
    			if ( checkGroup[i].equals(propsGroup[j])){
    				check = true;
    			}
    		}
    		if ( !check ){
    			throw new WebtConfigException("fail - properties dosn't include group[" + checkGroup[i] +"]");
    		}
    	}
    }
    
    
    private static void restartAllGroups( Properties props, long timeout ){
        
    	try {
    		// Stops the monitor and waits, removes every group, then rebuilds from
    		// connectionPool.groups only if pooling is still enabled in the file; when it is
    		// disabled the pool is left empty.
    		checkCanStartReconfig( timeout, true );
        	// A null list removes every group before the pools are recreated from props.
        	removeGroup( null );
        	String value = getStringWithDefault( props, "connectionPool.groups", null );
        	if ( getBooleanWithDefault( props, "enableConnectionPool", false ) && value != null ) {
        		configureConnectionPools( props, value );
        	}
    	} finally {
    		endReconfig(true);
    	}
    }
    
    
    private static void createGroup( Properties props, String groupName ) {
              
        // type defaults to shared; shared maps to 11 and clustered to 14, matched in any case, and
        // other text throws WebtConfigException before any group is touched.
        String type = 
            getStringWithDefault( props, "connectionPool." + 
                                         groupName + ".type", 
                                         "shared" );

        int GROUP_TYPE = 0;

        if ( "shared".equalsIgnoreCase( type ) ) {
            
            GROUP_TYPE = 11;
            
        } else if ( "clustered".equalsIgnoreCase( type ) ) {
            
            GROUP_TYPE = 14;
            
        } else {
            
            throw new WebtConfigException("[" + groupName + "] invalid pool type " + type );
        }

        try {

            // A WebtConfigException goes to the caller so configuration mistakes stop the current
            // batch; any other Throwable, such as a ClassNotFoundException for an event handler,
            // is logged and that group is skipped.
            WebtConnectionGroup group = null;

            if ( GROUP_TYPE == 14 ) {
                
                group = createClusteredGroup( props, groupName );
                
            } else {
                
                group = createConnectionGroup( props, groupName );
                
            }

            if ( logger.isLoggable( 700 ) ) { 

                if ( logger.isLoggable( 700 ) ) { 

                    logger.log( group.toString() );
                    
                }

            }

        } catch ( WebtConfigException e ) {
            
            // let it go
            throw e;
            
        } catch ( Throwable e ) {

            WebtLogger.getDefaultLogger().log( "fail to initialize connection group " + 
                                                groupName, e );
        }
        
    }
    
    
    /*
     * removes the given connection groups; null means all groups.
     */
    public static void removeGroup( String[] groupList ) {
        // Delegates directly, with no monitor stop or wait; the overload taking a timeout adds
        // those.
        WebtConnectionPool.removeGroup( groupList );
    }
    
    
    private static void startMonitor() {
    	   // Uses the static props, so the monitor settings come from the most recent load of the
    	   // file or merge into those props.
    	   startMonitor( props  );
    }
    
    
    private static void stopMonitor(){
        WebtConnectionPool.stopMonitor();
    }
    
    
    public static void reconfigPoolMonitor() {
    	// The monitor is stopped before loading, so if loading throws the method exits with it
    	// stopped. On success it restarts with the new values and the freshly loaded file replaces
    	// the static props.
    	stopMonitor();
    	Properties props = null;
    	try{
    		props = loadProperties();    		
    	} catch ( Exception e ){
    		throw new WebtConfigException("fail load properties file [" + e.toString() + "]");
    	}
    	startMonitor( props );
    	WebtProperties.props = props;
    }
    
    private static void startMonitor( Properties props ){
    	// Overwrites the three public monitor fields so writePoolMonitor and printWebtEnvInfo
    	// report the values in use.
    	ENABLE_FAILBACK = 
            getBooleanWithDefault( props, "monitoring.pool.failback", false);
        ENABLE_CHECKALIVE = 
            getBooleanWithDefault( props, "monitoring.pool.checkAlive", false);
        MONITOR_INTERVAL = 
            getIntegerWithDefault( props, "monitoring.pool.interval", DEFAULT_MONITOR_INTERVAL );

        WebtConnectionPool.startMonitor( MONITOR_INTERVAL,
                                         ENABLE_CHECKALIVE,
                                         ENABLE_FAILBACK ); 
    }
    
    public static void writeProperties(){
        // The backup copy is made first; if it fails, WebtConfigException is thrown before the
        // original file is truncated.
        createBackupPropertiesFie();    
    	createNewPropertiesFile();
    	
    }
    
    
    private static  void createNewPropertiesFile(){
        // Rebuilds the whole file from live state in four sections: logger, pool monitor, groups,
        // then other settings. setLength(0) empties the file first, so keys those writers do not
        // produce, including every tux.* entry, are not in the result.
        File file = getPropertiesFile();
        
        if ( file == null ){
        	throw new WebtConfigException("can't file properties file");
        }
        
        RandomAccessFile newFile = null;
        FileLock lock = null;
        
        try {
        	newFile = new RandomAccessFile( file, "rw" );
        	// An exclusive FileLock on the channel keeps other processes that lock the same file
        	// out while it is truncated and rewritten.
        	lock = newFile.getChannel().lock();
        	newFile.setLength(0);
        	writeLoggerProperties( newFile );
        	writePoolMonitor( newFile );
        	writePoolGroup( newFile );
        	writeEtcInfo( newFile );
        	newFile.close();
        	newFile = null;
        } catch ( IOException e ){
        	// Any I/O failure is rethrown as WebtConfigException with the path; finally releases
        	// the lock and closes the file, ignoring errors from either.
        	throw new WebtConfigException("can't modify file [" + file.getPath() + "]" + e.getMessage() );	
        } finally {        	
        	
        	try {
        		if ( lock != null ){
        			lock.release();
        		}
                if ( newFile != null ){
                	newFile.close();
                }
               } catch (IOException e ){
        	}
        }        
    }
    
    
    private static void writeEtcInfo( RandomAccessFile file) throws IOException {
        filewriteln( file, "" );
        filewriteln( file, "##########################" );
        filewriteln( file, "" );	            
        // Each setting is written only when it differs from its load default of null, false or 0,
        // so reloading the file gives the same values.
        if (DEFAULT_CHARSET != null) {
            filewriteln( file, "defaultCharset=" + DEFAULT_CHARSET);
        }
        if (FDL_FILE != null) {
        	filewriteln( file, "fdl.file=" + FDL_FILE);
        }
        if (EXTENDED_HEADER) {
        	filewriteln( file, "extendedHeader=" + EXTENDED_HEADER);
        }
        // HEADER_TYPE 0 is skipped; any other index is written back as its name from WebtHeader.
        if (HEADER_TYPE != 0) {
        	filewriteln( file, "headerType=" + WebtHeader.getHeaderTypeString(HEADER_TYPE));
        }
        if (ENABLE_FAST_BACKUP) {
        	filewriteln( file, "enableFastBackup=" + ENABLE_FAST_BACKUP);
        }
        if (SOCKET_KEEP_ALIVE) {
        	filewriteln( file, "enableJavaSocketKeepAlive=" + SOCKET_KEEP_ALIVE );            	
        }
        if (USE_ROLLING_DOWN) {
        	filewriteln( file, "useRollingDown=" + USE_ROLLING_DOWN );
        }  
        filewriteln( file, "" );
    }
    
    
    private static void writePoolGroup( RandomAccessFile file ) throws IOException {
        filewriteln( file, "##########################" );
        filewriteln( file, "# Connection Pool Group" );
        filewriteln( file, "" );
        
        // Index 0 collects shared group names and index 1 clustered ones, filled by the write
        // helpers, so the groups line lists every shared group before any clustered group, as the
        // next load needs shared targets created first.
        Vector[] groupsNames = new Vector[2];
        groupsNames[0] = new Vector();
        groupsNames[1] = new Vector();
        
        Hashtable groupList = WebtConnectionPool.getGroupList();
        
        // Groups are written in Hashtable key order, which has no fixed sequence; only the
        // connectionPool.groups line sets the creation order.
        Enumeration e = groupList.keys();
        
        while ( e.hasMoreElements() ){
            String groupName = (String) e.nextElement();            
            WebtConnectionGroup group = 
                WebtConnectionPool.getGroup( groupName );
            
            writeConnectionGroup( file, group, groupsNames );
            filewriteln( file, ""  );
        }
        filewriteln( file, ""  ); 
        StringBuffer groupsProps = new StringBuffer( "connectionPool.groups=" );
        
        for ( int i = 0; i<groupsNames.length; i++){
        	for ( int j= 0; j<groupsNames[i].size(); j++){
        		groupsProps.append( (String)groupsNames[i].get(j));
        		// A comma follows every name except the last one written: the last shared name
        		// when there are no clustered groups, otherwise the last clustered name. Shared a,
        		// b with clustered c gives connectionPool.groups=a,b,c, and shared a alone gives
        		// connectionPool.groups=a.
        		if ( !(i==0 && (j==groupsNames[0].size()-1) &&
        			  (groupsNames[1].size() == 0) ) &&        				
        			!((i==1)&&(j==groupsNames[1].size()-1)) ){
        			
        			groupsProps.append(  ","  );
        		}
        	}
        }
        // With no groups the groups line is left out and pooling is written as disabled.
        if ( groupsNames[0].size() + groupsNames[1].size() > 0 ) {
        	filewriteln( file, groupsProps.toString() );
        	filewriteln( file, "enableConnectionPool=true" );
        } else {
        	filewriteln( file, "enableConnectionPool=false" );
        }
                
    }
    
    
    private static void writeConnectionGroup( RandomAccessFile file, 
                                              WebtConnectionGroup group, 
                                              Vector[] groupsNames) throws IOException {
        // Any group that is not a ClusteredWebtConnectionGroup is cast to SharedConnectionGroup in
        // writeSharedGroup.
        if ( group instanceof ClusteredWebtConnectionGroup ){
        	writeClusterGroup( file, group, groupsNames );
        } else {
        	writeSharedGroup( file, group, groupsNames );
        }        
    }
    
    private static void writeSharedGroup( RandomAccessFile file, 
                                          WebtConnectionGroup group, 
                                          Vector[] groupNames) throws IOException{
    	
        String groupName = group.getName();
        SharedConnectionGroup sgroup = (SharedConnectionGroup)group;
        // Settings come from the group's data source Reference, addressed by position; each
        // position read below pairs with the key it is written under, for example positions 1 and
        // 2 give hostAddr and hostPort.
        Reference ref = ((SharedConnectionGroup)group).getDataSourceReference();

        filewriteln( file, "connectionPool." + groupName + ".type=shared");
        filewriteln( file, "connectionPool." + groupName + ".hostAddr=" + ref.get(1).getContent());
        filewriteln( file, "connectionPool." + groupName + ".hostPort=" + ref.get(2).getContent());
        // Backup host and port are written together, and only when the backup address position
        // holds a value.
        if ( ref.get(3).getContent() != null ) {
        	filewriteln( file, "connectionPool." + groupName + ".hostBackupAddr=" + ref.get(3).getContent());
        	filewriteln( file, "connectionPool." + groupName + ".hostBackupPort=" + ref.get(4).getContent());
        }
        filewriteln( file, "connectionPool." + groupName + ".encryption=" + ref.get(18).getContent());
        filewriteln( file, "connectionPool." + groupName + ".check=" + ref.get(19).getContent());

        String USERNAME= (String) ref.get(5).getContent();
        
        // Optional user and domain entries are written only when non-null, so absent ones stay
        // absent on reload.
        if ( USERNAME != null ) {
        	filewriteln( file, "connectionPool." + groupName + ".userName=" + USERNAME);
        }
        
        String USERPASSWD= (String) ref.get(6).getContent();
        
        if ( USERPASSWD != null ) {
        	filewriteln( file, "connectionPool." + groupName + ".userPasswd=" + USERPASSWD);
        }
        
        String DOMAINNAME= (String) ref.get(7).getContent();
        
        if ( DOMAINNAME != null ) {
        	filewriteln( file, "connectionPool." + groupName + ".domainName=" + DOMAINNAME);
        }

        String DOMAINPASSWD= (String) ref.get(8).getContent();
        if ( DOMAINPASSWD != null ) {
        	filewriteln( file, "connectionPool." + groupName + ".domainPasswd=" + DOMAINPASSWD );
        }
        
        filewriteln( file, "connectionPool." + groupName + ".fair.provision=" + sgroup.getProvision() );
        filewriteln( file, "connectionPool." + groupName + ".initCapacity=" + sgroup.getMin() );
        filewriteln( file, "connectionPool." + groupName + ".maxCapacity=" + sgroup.getMax() );
        filewriteln( file, "connectionPool." + groupName + ".incrementRate=" + sgroup.getRate() );
        		
        // The idle time held by the group is divided by 1000 and written only when above 1000: a
        // held value of 600000 writes maxIdleTime=600, while 1000 or less leaves the key out so
        // the default applies on reload.
        if ( sgroup.getIdleTime() > 1000 ) {
        	filewriteln( file, "connectionPool." + groupName + ".maxIdleTime=" + (sgroup.getIdleTime()/1000));	
        }
        
        filewriteln( file, "connectionPool." + groupName + ".tpTimeout=" + ref.get(9).getContent());
        filewriteln( file, "connectionPool." + groupName + ".txTimeout=" + ref.get(10).getContent());
        filewriteln( file, "connectionPool." + groupName + ".txBlockTimeout=" + ref.get(11).getContent());
        filewriteln( file, "connectionPool." + groupName + ".connectTimeout=" + ref.get(16).getContent());        
        // The stored header type is a numeric string; it is parsed and turned back into its name,
        // the form connectionPool.<group>.header.type is read in.
        filewriteln( file, "connectionPool." + groupName + ".header.type=" + 
        		WebtHeader.getHeaderTypeString( Integer.parseInt( (String)ref.get(17).getContent())));
        
        filewriteln( file, "connectionPool." + groupName + ".enableEvent=" + ref.get(12).getContent());
        filewriteln( file, "connectionPool." + groupName + ".singleThread=" + ref.get(21).getContent());
        filewriteln( file, "connectionPool." + groupName + ".checkAliveTimeout=" + ref.get(20).getContent());
            
        // The numeric event flag is turned back into text by the data source; null means no
        // eventSvcType line is written.
        String EVENTSVCTYPE= sgroup.getDataSource().getEventFlag( Integer.parseInt( (String) ref.get(13).getContent()));
        
        if ( EVENTSVCTYPE != null ) {
        	filewriteln( file, "connectionPool." + groupName + ".eventSvcType=" + EVENTSVCTYPE );
        }
        
        String EVENTHANDLER= (String) ref.get(14).getContent();
        
        if ( EVENTHANDLER != null ) {
        	filewriteln( file, "connectionPool." + groupName + ".eventHandler=" + EVENTHANDLER );
        }
        
        // Recording the name under index 0 marks it as shared for the order of the groups line.
        groupNames[0].add( group.getName() );
    }
    
    
    private static  void writeClusterGroup( RandomAccessFile file, 
                                            WebtConnectionGroup group, 
                                            Vector[] groupNames ) throws IOException{

        ClusteredWebtConnectionGroup cgroup = (ClusteredWebtConnectionGroup) group;
        List groupList = cgroup.getClusterList();

        StringBuffer value = new StringBuffer();

        // Member group names are joined with commas and no spaces, so members a and b become a,b,
        // which createClusteredGroup reads back correctly since it does not trim targets.
        for ( int i=0; i<groupList.size(); i++) {

        	value.append( (String) groupList.get(i) );

            if ( i != groupList.size() -1 ) {
            	value.append( "," );
            }            
        }        
        groupNames[1].add( group.getName() );               
        filewriteln(file, "connectionPool." + group.getName() + ".type=clustered");
        filewriteln(file, "connectionPool." + group.getName() + ".cluster=" + value.toString() );
    }
    
    private static void writePoolMonitor( RandomAccessFile file ) throws IOException {
        filewriteln( file, "##########################" );
        filewriteln( file, "# pool monitoring " );
        filewriteln(file, "" );
        // Writes the values in the static monitor fields, which startMonitor(Properties) keeps
        // current.
        filewriteln(file, "monitoring.pool.failback=" + ENABLE_FAILBACK );
        filewriteln(file, "monitoring.pool.checkAlive=" + ENABLE_CHECKALIVE );
        filewriteln(file, "monitoring.pool.interval=" + MONITOR_INTERVAL );
        filewriteln(file, "" );
        filewriteln(file, "" );
    }
        
    private static void writeLoggerProperties( RandomAccessFile file) throws IOException {
        
        // Reads the live settings from the default journal, so a logger changed at runtime is
        // written as changed; the cast needs the default logger to be a WebtJournal.
        WebtJournal journal = (WebtJournal)WebtLogger.getDefaultLogger();
        
        String LOG_DIR = journal.getDir();
        // Backslashes in the directory are doubled so Properties.load reads the original path
        // back.
        if ( LOG_DIR != null ) LOG_DIR = addWinSeperator( LOG_DIR );
        String  LOG_FILE = journal.getFileName();
        String LOG_LEVEL = journal.getLogLevelString();
        String LOG_DATE_FORMAT = journal.getLogDateFormat();
        int LOG_BUFSIZE = journal.getLogBufSize();
        int LOG_VALID_DAYS = journal.getLogValidDays();
    	SimpleDateFormat dateformat = new SimpleDateFormat( DEFAULT_LOG_FORMAT );
        filewriteln(file, "##########################" );
        // The heading carries the write time in DEFAULT_LOG_FORMAT on a comment line, which is
        // ignored on load.
        filewriteln(file, "# webtadmin create " + dateformat.format( new Date() ) );
        filewriteln(file, "##########################" );
        filewriteln(file, "" );
        filewriteln(file, "" );
        filewriteln(file, "##########################" );
        filewriteln(file, "# Logger" );
        filewriteln(file, "" );
        if ( LOG_DIR != null ) filewriteln(file, "log.dir=" + LOG_DIR );
        filewriteln(file, "log.file=" + LOG_FILE );
        filewriteln(file, "log.level=" + LOG_LEVEL );
        filewriteln(file, "log.file.date.format=" + LOG_DATE_FORMAT );
        filewriteln(file, "log.bufsize=" + LOG_BUFSIZE );
        filewriteln(file, "log.valid.days=" + LOG_VALID_DAYS );
        filewriteln(file, "" );
        filewriteln(file, "" );
    }

    private static String addWinSeperator( String log_dir ) {
        
    	StringBuffer result = new StringBuffer();
        // Each backslash is emitted twice, so C:\logs\webt becomes C:\\logs\\webt, which
        // Properties.load turns back into the single-backslash path.
        for ( int i = 0; i < log_dir.length(); i++ ) {            
            result.append( log_dir.charAt(i) );
            if ( log_dir.charAt(i) == '\\' ) {
                result.append( "\\" );
            }
        }
        return result.toString();
    }
    
    private static void filewriteln( RandomAccessFile newFile, String string ) throws IOException {

        // Lines end with a bare newline rather than LS, and getBytes encodes with the platform
        // default charset.
        String result = string + "\n";
        newFile.write( result.getBytes() );

    }
    
    private static void createBackupPropertiesFie() {
        // Wraps the copy so both a missing file and an I/O error reach the caller as
        // WebtConfigException.
        File file = getPropertiesFile();
        if ( file == null ) {
        	throw new WebtConfigException("can't file properties file");
        }
        
        try {
        createBackupPropertiesFie( file );    
        } catch( IOException e ){
        	throw new WebtConfigException(e.getMessage());
        }
    }
    
    private static File getPropertiesFile() {
        
        String initPath = null;

        try {

            // Lookup order: the webt.properties system property as a file path, then the
            // /webt.properties classpath resource, then the system property value as a classpath
            // resource. A candidate is used only if it exists as a file, so a resource whose URL
            // path is not a plain file is passed over and null is returned.
            initPath = System.getProperty( "webt.properties" );

        } catch( Throwable t ) {

            // A SecurityException or any other failure reading the system property is treated as
            // the property being unset.
            initPath = null;
        }

        File file = null;

        if( initPath != null ) {

            try {

                file = new File( initPath );

                // A path that does not exist falls through to the classpath lookup instead of
                // failing.
                if ( !file.exists() ) {
                        
                    file = null;
                    
                }

            } catch( Exception e ) {
                
                file = null;
                
            }

        }

        if ( file == null ) {

            URL url = WebtProperties.class.getResource( "/webt.properties" ); 

        	// The system property value is tried as a classpath resource only when
        	// /webt.properties is not on the classpath.
        	if( url == null && initPath != null ) {        
                
        		url = WebtProperties.class.getResource( initPath ); 
                
            }
          
            if ( url != null ) {
                
                file = new File( url.getPath() );
            
                if ( !file.exists() ) {
                        
                    file = null;
                    
                }
            }
        }
        return file;        
    }
    
    private static void createBackupPropertiesFie( File file ) throws IOException {              
        // The backup sits next to the original, named by appending the current time in the pattern
        // .yyyy.MM.dd.HH.mm.ss.SSS, so repeated backups do not overwrite each other unless made
        // within the same millisecond.
        SimpleDateFormat fileFormat = new SimpleDateFormat( ".yyyy.MM.dd.HH.mm.ss.SSS" );             
        String backupfileName = fileFormat.format( new Date() );
                
        FileInputStream fis = new FileInputStream(file);
        FileOutputStream fos = null;
        
        FileChannel in = null;
        FileChannel out = null;

        try {
            fos = new FileOutputStream(file.getPath() + backupfileName);
            in = fis.getChannel();
            out = fos.getChannel();

            // transferTo copies from position 0 to the output channel; the nested finally closes
            // the output even when closing the input throws.
            in.transferTo( 0, in.size(), out);

        } finally {

            try {
                fis.close();
            } finally {
                if ( fos != null ) {
                    fos.close();
                }
            }

        }
    }
    
    public static void reconfigLogger(Properties props){
        
        // log directory
        String LOG_DIR = getStringWithDefault( props, "log.dir", null );
        // log file name
        String LOG_FILE = getStringWithDefault( props, "log.file", DEFAULT_LOGFILE_NAME );
        // log level
        String LOG_LEVEL = getStringWithDefault( props, "log.level", DEFAULT_LOG_LEVEL );
        // date inseted in log file name
        String LOG_DATE_FORMAT = getStringWithDefault( props, "log.file.date.format", DEFAULT_DATE_FORMAT );
        // buffer size of log messages 
        int LOG_BUFSIZE = getPositiveIntegerWithDefault( props, "log.bufsize", DEFAULT_LOG_BUFFER_SIZE );
        // valid days
        int LOG_VALID_DAYS = getPositiveIntegerWithDefault( props, "log.valid.days", DEFAULT_VALID_DAY );
    	
        // Applies the log keys with the same defaults and positive-only rules as internalInit, but
        // only to the default journal; reconfigLoggerJTC also updates the per-domain loggers.
        WebtJournal logger = (WebtJournal)WebtLogger.getDefaultLogger();
        logger.changeConfig( LOG_DIR, LOG_FILE, LOG_BUFSIZE, LOG_VALID_DAYS, LOG_DATE_FORMAT, WebtLogger.getLogLevel( LOG_LEVEL ) );
    }
    
    public static void reconfigLoggerJTC(Properties props){
        
        // log directory
        String LOG_DIR = getStringWithDefault( props, "log.dir", null );
        // log file name
        String LOG_FILE = getStringWithDefault( props, "log.file", DEFAULT_LOGFILE_NAME );
        // log level
        String LOG_LEVEL = getStringWithDefault( props, "log.level", DEFAULT_LOG_LEVEL );
        // date inseted in log file name
        String LOG_DATE_FORMAT = getStringWithDefault( props, "log.file.date.format", DEFAULT_DATE_FORMAT );
        // buffer size of log messages 
        int LOG_BUFSIZE = getPositiveIntegerWithDefault( props, "log.bufsize", DEFAULT_LOG_BUFFER_SIZE );
        // valid days
        int LOG_VALID_DAYS = getPositiveIntegerWithDefault( props, "log.valid.days", DEFAULT_VALID_DAY );
    	
        WebtJournal logger = (WebtJournal)WebtLogger.getDefaultLogger();
        logger.changeConfig( LOG_DIR, LOG_FILE, LOG_BUFSIZE, LOG_VALID_DAYS, LOG_DATE_FORMAT, WebtLogger.getLogLevel( LOG_LEVEL ) );
        // After the default journal, each logger registered under a JTC domain name and each under
        // a cluster domain name is updated when it is a WebtJournal; other Journal types are left
        // as they are.
        String[] domains = TuxedoManager.getManager().getDomainNames();
        for( int i = 0; i < domains.length; i++ ) {
            Journal dlogger = WebtLogger.getLogger(domains[i]);
            if( dlogger instanceof WebtJournal ) {
            	((WebtJournal)dlogger).changeConfig(LOG_DIR, LOG_FILE, LOG_BUFSIZE, LOG_VALID_DAYS, LOG_DATE_FORMAT, WebtLogger.getLogLevel( LOG_LEVEL ));
            }
        }
        domains = TuxedoManager.getManager().getClusterDomainNames();
        for( int i = 0; i < domains.length; i++ ) {
            Journal dlogger = WebtLogger.getLogger(domains[i]);
            if( dlogger instanceof WebtJournal ) {
            	((WebtJournal)dlogger).changeConfig(LOG_DIR, LOG_FILE, LOG_BUFSIZE, LOG_VALID_DAYS, LOG_DATE_FORMAT, WebtLogger.getLogLevel( LOG_LEVEL ));
            }
        }
        logger.log("logger changed");
        // The journal's toString is logged so the new settings show in the log just changed.
        logger.log(LS + logger);

    }
    
    public static void reconfigLogger_w(Properties props){
    	// Applies the given settings, then rewrites the file from the live journal, so the file
    	// records what took effect rather than the raw props.
    	reconfigLogger( props );
    	createNewPropertiesFile();    	
    }
    
    public static void addGroup_w(Properties props, long timeout ){
    	try {
    		// The group is built from the given props, which must carry groupName and that group's
    		// connectionPool keys; monitor stop, wait and restart surround the creation and the
    		// file rewrite.
    		checkCanStartReconfig(timeout, true);
    		addGroup( props );
    		createNewPropertiesFile();
    	} finally {
    		endReconfig( true );
    	}
    }
    
    private static void addGroup(Properties props ){

        // groupName is read from the given props, and createGroup then looks up
        // connectionPool.<groupName>.* keys in those same props, not in the file.
        String groupName = props.getProperty("groupName");
        
        createGroup(props, groupName);
        
    	createNewPropertiesFile();
    	
    }

    
    public static void reconfigPoolMonitor_w(Properties props){
    	stopMonitor();
    	startMonitor( props );
    	// Merging into the static props makes later endReconfig restarts use these monitor
    	// settings too; the file is then rewritten from the updated fields.
    	WebtProperties.props.putAll( props );
    	createNewPropertiesFile();
    }
    
    public static void removeGroup_w(Properties props, long timeout, String[] groupList ) {
    	try {
    		// Stops the monitor and waits for in-use connections before removing; endReconfig
    		// restarts the monitor afterwards even when removal throws.
    		checkCanStartReconfig(timeout, true);
    		removeGroup_w( props, groupList );
    	} finally {
    		endReconfig( true );
    	}
    }
    
    public static void removeGroup_w(Properties props, String[] groupList ){
    	// Every named group must exist before any is removed; a null list skips the check and
    	// removes all groups.
    	checkIsInGroup( groupList );
    	removeGroup( groupList );
        createNewPropertiesFile();
    }

    public static void removeGroup( String[] groupList, long timeout ) {
        // Names are checked before the monitor is stopped, so an unknown name throws without
        // disturbing the monitor or the pool.
        checkIsInGroup( groupList );
    	try {
    		checkCanStartReconfig(timeout, true);
    		removeGroup( groupList );
    	} finally {
    		endReconfig( true );
    	}
    }
    
    private static void checkIsInGroup( String[] groupList ){
    	
    	// A null list stands for all groups and needs no check.
    	if ( groupList == null){
    		return ;
    	}
    	for ( int i=0; i<groupList.length; i++){
    		if ( WebtConnectionPool.getGroup( groupList[i] ) == null){
                 	throw new WebtConfigException("fail -'"+groupList[i] + "' can't find in groups.");
    		}
    	}    	
    }
    
    /**
     * The monitor is restarted from the static props, so it uses the file contents from the last
     * load and the pool monitor settings reconfigured since.
     */
    private static void endReconfig( boolean doStartMonitor ){
    	// endWait ends the wait begun by startWait in checkCanStartReconfig before the monitor is
    	// restarted.
    	WebtConnectionPool.endWait();
    	if ( doStartMonitor ) startMonitor();
    }
    
    private static void checkCanStartReconfig( long timeout, boolean doStopMonitor ){
    	
    	// The monitor stops first so it does not act on groups being rebuilt; if startWait fails
    	// within timeout, WebtConfigException is thrown and the caller's finally still calls
    	// endReconfig, restarting the monitor.
    	if ( doStopMonitor ) stopMonitor();
    	
    	if ( !WebtConnectionPool.startWait( timeout )){
     		throw new WebtConfigException("can't control. used connection remain.");
    	}    	
    }
    
    public static String getProperty(String key, String defValue){
    	// Reads the most recently loaded or merged static props, so it needs a file to have been
    	// loaded first.
    	return props.getProperty(key, defValue);
    }

    private static void configureEjbsService( TuxedoLocalDomain local,
                                              String value ) {

        configureEjbsService( props, local, value, false );
        
    }

    private static void configureEjbsService( Properties props,
                                              TuxedoLocalDomain local,
                                              String value,
                                              boolean isNew ) {

        // Each comma-separated name needs tux.ejbs.<name>.export and .method; a missing key throws
        // and the remaining names are not added.
        StringTokenizer tokens = new StringTokenizer( value, "," );

        while( tokens.hasMoreTokens() ) {

             String serviceName = tokens.nextToken().trim();
             String exportName = 
                 getStringValue( props,
                                 "tux.ejbs." + 
                                  serviceName + 
                                  ".export" );    
             String methodName = 
                 getStringValue( props,
                                 "tux.ejbs." + serviceName + ".method" );
                         
            // Every EJB service gets the fixed descriptor name inbound_tux and input argument type
            // tux; a StartingException from setInputArgs is printed and the service is still
            // added.
            EJBServiceDescriptor service = new EJBServiceDescriptor( "inbound_tux", serviceName);
            service.setEJBExportName(exportName);
            service.setMethodName(methodName);

            try {

                service.setInputArgs("tux");

            } catch( StartingException e ) {

                e.printStackTrace();

            }

            local.addService( service, isNew );
            
        }
        
    }
    
	public static void reconfigJTC( String target ) {

      Properties props = null;

      try {

          // Loads a fresh copy of the file for this call only; the static props are not changed.
          props = loadProperties();

      } catch ( Exception e ) {

          throw new WebtConfigException("fail load properties file [" + e.toString() + "]");

      }

      // target is matched in any case against log, ejb and service; any other value throws
      // WebtConfigException.
      if ( target.equalsIgnoreCase( "log" ) ) {

          reconfigLoggerJTC( props );

      } else if ( target.equalsIgnoreCase( "ejb" ) ) {
          
          reconfigJTCEjb( props );

      } else if ( target.equalsIgnoreCase( "service" ) ) {          
          
          reconfigJTCService( props );

      } else {

          throw new WebtConfigException("invalid argument " + target );

      }
      
	}

    private static void reconfigJTCService( Properties props ){
    	// tux.remote.name.list is required here as at start-up and throws when absent.
    	String remoteNames = getStringValue( props, "tux.remote.name.list");
        remoteNames = remoteNames.trim();

        StringTokenizer tokenizer = new StringTokenizer( remoteNames, "," );
        
        // initNewServiceInfo is called before, and changeNewServiceInfo after, every remote and
        // cluster domain's tux.<d>.svc list is added with isNew true, so all additions fall
        // between those two calls.
        TuxedoManager.getManager().initNewServiceInfo();

        while ( tokenizer.hasMoreTokens() ) {
                    
             String domainName = tokenizer.nextToken().trim();
             addServiceName( props, domainName, TuxedoManager.getManager(), true, true );
        }
        
        String clusterNames = getStringWithDefault(props, "tux.cluster.name.list", null);
        
        if (clusterNames != null) {
            String[] namelist = clusterNames.split(",");
            for (int i=0; i<namelist.length; i++) {
                 addServiceName( props, namelist[i].trim(), TuxedoManager.getManager(), false, true );
            }
        }
        
        TuxedoManager.getManager().changeNewServiceInfo();
        
        // The default remote is reset from the file and becomes null when tux.default.remote has
        // been removed.
        String DEFAULTREMOTE=getStringWithDefault( props, "tux.default.remote", null);
        TuxedoManager.getManager().setDefaultRemote(DEFAULTREMOTE);

        if ( logger.isLoggable( 700 ) ) {        	

        	logger.log( "change service configure");
        	logger.log( TuxedoManager.getManager().servicestoString() );
        }
    	
    }
    
    private static void reconfigJTCEjb( Properties props ) {

        // Same bracket for inbound bean and EJB services: initNewJeusServiceInfo, additions with
        // isNew true, then changeNewJeusServiceInfo; a missing class, export or method key throws
        // before changeNewJeusServiceInfo is reached.
        TuxedoManager.getManager().getLocalDomain().initNewJeusServiceInfo();

        // jeus service 설정
        String beans = getStringWithDefault( props, "tux.beans.service.list", null);

        if ( beans != null ) {

            configureBeansService( props,
                                   TuxedoManager.getManager().getLocalDomain(),
                                   beans.trim(),
                                   true );
            
        }

        String ejbs = getStringWithDefault( props, "tux.ejbs.service.list", null);

        if ( ejbs != null ) {

            configureEjbsService( props,
                                  TuxedoManager.getManager().getLocalDomain(),
                                  ejbs.trim(),
                                  true);
            
        }

        TuxedoManager.getManager().getLocalDomain().changeNewJeusServiceInfo();

        if ( logger.isLoggable( 700 ) ) {

            logger.log( "change ejb,bean configure" );

            logger.log( TuxedoManager.getManager().getLocalDomain().getServices().toString() );
            
        }

    }

    private static int getLoggingType( String loggingType ) {

        int logging;

        // Case-insensitive: hex gives 1, string gives 2, and none, an empty value or any other
        // text gives 0.
        if ( loggingType.equalsIgnoreCase( "hex" ) ) {
            
            logging = PACKET_LOGGING_HEX;
            
        } else if ( loggingType.equalsIgnoreCase( "string" ) ) {
            
            logging = PACKET_LOGGING_STRING;
            
        } else {
            
            logging = PACKET_LOGGING_NONE;
            
        }
        
        return logging;
        
    }
    
}
