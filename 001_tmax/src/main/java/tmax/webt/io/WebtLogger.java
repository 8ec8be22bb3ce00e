package tmax.webt.io;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import tmax.common.util.logging.Journal;
import tmax.common.util.logging.JournalFactory;
import tmax.webt.util.DelegatedJournal;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtJournal;
import tmax.webt.util.WebtJournalFactory;

/**
 * This class encapsulates all accesses to the Log module. This class also can
 * create the default logger of the Webt client.
 *
 */
public class WebtLogger {
    /**
     * Line separator of the platform.
     */
    public static final String ls = System.getProperty("line.separator", "\n");
    /**
     * Log level to specify redirection to the System.out.
     */
    public static final int LOGGING_SYSTEM_OUT = -1; // stdout
    /**
     * Log level 'OFF' that disables logging.
     */
    public static final int LEVEL_OFF = Integer.MAX_VALUE;
    /**
     * Log level 'FATAL' to log FATAL level log.
     */
    public static final int LEVEL_FATAL = 1000; // FATAL
    /**
     * Log level 'NOTICE' to log NOTICE level log.
     */
    public static final int LEVEL_NOTICE = 900; // NOTICE
    /**
     * Log level 'INFO' to log INFO level log.
     */
    public static final int LEVEL_INFO = 700; // INFO
    /**
     * Log level 'DEBUG' to log DEBUG level log.
     */
    public static final int LEVEL_DEBUG = 500; // DEBUG
    /**
     * Log level 'DEV' for development logging.
     */
    public static final int LEVEL_DEV = 0x80000001; // Development

    /**
     * Keys are full names: "tmax.webt", plus "." and the appender when one is given.
     */
    private static Map factories = new HashMap();
    private static Map loggers = new HashMap();

    static {
        // Registers a stdout logger under "tmax.webt" at class load. From then on the default name
        // always has an entry, and the parent walk in getLogger ends there.
        JournalFactory factory = new JournalFactory() {
            public Journal createLogger(String name) {
                return new WebtJournal(name, new PrintWriter(System.out,
                                                             true));
            }
        };

        factories.put("tmax.webt", factory);
        loggers.put("tmax.webt", factory.createLogger("tmax.webt"));
    }

    /**
     * Sets the default logger factory and recreates the default logger with it.
     *
     * @param factory factory of the default logger
     */
    public static synchronized void setDefaultFactory(JournalFactory factory) {
        // Unlike addFactory, this also replaces the cached default logger, so getDefaultLogger
        // returns the new one at once.
        factories.put("tmax.webt", factory);
        Journal journal = factory.createLogger("tmax.webt");
        loggers.put("tmax.webt", journal);
    }

    /**
     * Registers the specified factory for the specified 'prefixed' logger.
     *
     * @param appender logger prefix specified
     * @param factory  factory of the logger
     */
    public static synchronized void addFactory(String appender, JournalFactory
                                               factory) {
        String prefix = "tmax.webt" + (appender == null ? "" : ("." + appender));

        // Only the factory is registered; a logger already cached under this name is kept.
        factories.put(prefix, factory);
    }

    /**
     * Gets the factory registered for the specified 'prefixed' logger.
     *
     * @param appender logger prefix specified
     * @return factory of the specified logger, or null
     */
    public static synchronized JournalFactory getFactory(String appender) {
        String prefix = "tmax.webt" + (appender == null ? "" : ("." + appender));

        return (JournalFactory) factories.get(prefix);
    }

    /**
     * Extractor method to get log level from property description.
     *
     * @param logLevel log level in string
     * @return extracted log level integer.
     */
    public static int getLogLevel(String logLevel) {
        // Unknown or null strings turn logging off rather than failing.
        if ("info".equalsIgnoreCase(logLevel)) {
            return LEVEL_INFO;
        } else if ("debug".equalsIgnoreCase(logLevel)) {
            return LEVEL_DEBUG;
        } else if ("dev".equalsIgnoreCase(logLevel)) {
            return LEVEL_DEV;
        } else {
            return LEVEL_OFF;
        }
    }

    /**
     * Creates a logger that delegates to the parent logger and registers it.
     *
     * @param parent   parent logger
     * @param appender descendant(appended) logger
     * @return the delegating logger
     */
    public static synchronized Journal createDelegated(Journal parent, String
            appender) {
        String loggerName = parent.getLoggerName() + "." + appender;
        // The level is copied once; later changes to the parent's level do not reach this logger.
        Journal decendent = new DelegatedJournal(parent);
        decendent.setLogLevel(parent.getLogLevel());

        loggers.put(loggerName, decendent);

        return decendent;
    }

    /**
     * get a concrete logger for the specified 'prefized' and 'appender'ized
     * logger name.
     * If there is no such logger and there is a corresponding
     * <code>JournalFactory</code>, it creates a new logger by that factory.
     * If there is no <code>JournalFactory</code>,
     * it recursively gets the parent logger and creates a descendant logger
     * based on it.
     *
     * @param appender logger prefix
     * @return default (descendant) logger
     */
    public static synchronized Journal getLogger(String appender) {
        Object object;
        Journal logger;
        JournalFactory factory;
        String prefix;
        int index;
        prefix = "tmax.webt" + (appender == null ? "" : ("." + appender));
        object = loggers.get(prefix);

        if (object == null) {
            factory = getFactory(appender);

            // With no logger and no factory, walk up one dot at a time: "a.b" asks for "a", then
            // null, which is the default "tmax.webt". The result delegates to the first logger
            // found.
            if (factory == null) {
                index = (appender == null) ? -1 : appender.lastIndexOf('.');
                Journal parent = getLogger((appender == null || index < 0) ?
                                           null : appender.substring(0, index));

                Journal delegated = createDelegated(parent, appender);
                loggers.put(prefix, delegated);

                return delegated;
            }

            logger = factory.createLogger(prefix);
            loggers.put(prefix, logger);
        } else {
            logger = (Journal) object;
        }

        return logger;
    }

    /**
     * get a concrete logger for the specified 'prefized' and 'appender'ized
     * logger name.
     * If there is no such logger, it returns null.
     *
     * @param appender logger prefix
     * @return logger for the specified name
     */
    public static synchronized Journal getLoggerNotDelegated(String appender) {
        Journal logger;
        String prefix;

        prefix = "tmax.webt" + (appender == null ? "" : ("." + appender));
        logger = (Journal) loggers.get(prefix);

        return logger;
    }

    /**
     * Gets logger for the specified connection ID.
     *
     * @param connectionID connection ID
     * @return logger for the specified connection ID.
     */
    public static Journal getLogger(WebtConnectionID connectionID) {
        // Non-pooled connections share the default logger; pooled ones use a logger named after
        // their group.
        if (!connectionID.isPooledConnection()) {
            return getDefaultLogger();
        } else {
            return getLogger(connectionID.getGroupName());
        }
    }

    /**
     * Registers a default logger factory whose loggers write to the
     * specified writer.
     *
     * @param logLevel  log level flag
     * @param writer    <code>PrintWriter</code> for the specified <code>
     *                  Journal</code>
     */
    public static void createLogger(int logLevel, PrintWriter writer) {
        final int level = logLevel;
        final PrintWriter printWriter = writer;

        JournalFactory factory = new JournalFactory() {
            public Journal createLogger(String logName) {
                Journal logger = new WebtJournal(logName, printWriter);
                // 0 turns logging off, 2 selects DEBUG, and any other value selects INFO.
                logger.setLogLevel(level == 0 ? LEVEL_OFF :
                                   (level == 2 ? LEVEL_DEBUG : LEVEL_INFO)
                                );

                return logger;
            }
        };

        setDefaultFactory(factory);
    }

    /**
     * Gets default logger, which name is 'tmax.webt'.
     *
     * @return default <code>Journal</code>
     */
    public static Journal getDefaultLogger() {
        Object object = loggers.get("tmax.webt");

        return (Journal) object;
    }

    /**
     * Gets log level of the default logger. It is same to
     * WebtLogger.getDefaultLogger().getLogLevel().
     *
     * @return log level of the default logger.
     */
    public static int getDefaultLoggerLogLevel() {
        return getDefaultLogger().getLogLevel();
    }

    /**
     * Sets log level of the default logger. It is same to
     * WebtLogger.getDefaultLogger().setLogLevel(level).
     *
     * @param level log level to change
     */
    public static void setDefaultLoggerLogLevel(int level) {
        getDefaultLogger().setLogLevel(level);

        return;
    }

    /**
     * Does nothing.
     *
     * @param args arguments.
     */
    public static void main(String args[]) throws IOException {
    }

    public static void setFactory(WebtJournalFactory loggerFactory) {
    }
}
