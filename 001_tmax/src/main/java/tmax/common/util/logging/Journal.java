/*
 * Logging contract used by this code: level checks and level get/set, messages per severity each
 * with an optional Throwable, plus dev output, directLog and parent-handler control, all under one
 * logger name.
 */
package tmax.common.util.logging;

public interface Journal {
    String getLoggerName();

    boolean isLoggable(int level);

    void info(String msg);

    void info(String msg, Throwable thrown);

    void warning(String msg);

    void warning(String msg, Throwable thrown);

    void severe(String msg);

    void severe(String msg, Throwable thrown);

    void log(String msg);

    void log(String msg, Throwable thrown);

    void debug(String msg);

    void debug(String msg, Throwable thrown);

    void dev(String msg);

    int getLogLevel();

    void setLogLevel(int level);

    void directLog(String msg);

    void directLog(String msg, Throwable thrown);

    void setUseParentHandlers(boolean useParentHandlers);
}
