/*
 * Adapts a tmax.common.util.logging.Journal to the imported Journal interface by casting it and
 * forwarding each call. Each leveled method checks isLoggable against a fixed threshold and then
 * writes through directLog. The filtering therefore happens here, and the delegate receives only
 * messages that passed the check.
 */
package tmax.webt.util;

import com.renmeno.connector.util.logging.Journal;

import java.io.PrintWriter;

public class DelegatedJournal implements Journal
{
	private Journal journal;

	public DelegatedJournal(tmax.common.util.logging.Journal journal)
	{
		// The cast throws ClassCastException when the given object does not also implement the
		// imported Journal interface.
		this.journal = (Journal) journal;
	}

	public String getLoggerName()
	{
		return journal.getLoggerName();
	}

	public boolean isLoggable(int level)
	{
		return journal.isLoggable(level);
	}

	public void info(String message)
	{
		// info and log share threshold 700; warning uses 900, severe 1000 and debug 500.
		if(!isLoggable(700)) return;
		journal.directLog(message);
	}

	public void info(String message, Throwable t)
	{
		if(!isLoggable(700)) return;
		journal.directLog(message, t);
	}

	public void warning(String message)
	{
		if(!isLoggable(900)) return;
		journal.directLog(message);
	}

	public void warning(String message, Throwable t)
	{
		if(!isLoggable(900)) return;
		journal.directLog(message, t);
	}

	public void severe(String message)
	{
		if(!isLoggable(1000)) return;
		journal.directLog(message);
	}

	public void severe(String message, Throwable t)
	{
		if(!isLoggable(1000)) return;
		journal.directLog(message, t);
	}

	/**
	 * Forwards without any level check.
	 */
	public void directLog(String message)
	{
		journal.directLog(message);
	}

	public void directLog(String message, Throwable t)
	{
		journal.directLog(message, t);
	}

	public void setUseParentHandlers(boolean useParentHandlers)
	{
		journal.setUseParentHandlers(useParentHandlers);
	}

	public void log(String message)
	{
		if(!isLoggable(700)) return;
		journal.directLog(message);
	}

	public void log(String message, Throwable t)
	{
		if(!isLoggable(700)) return;
		journal.directLog(message, t);
	}

	public void debug(String message)
	{
		if(!isLoggable(500)) return;
		journal.directLog(message);
	}

	public void debug(String message, Throwable t)
	{
		if(!isLoggable(500)) return;
		journal.directLog(message, t);
	}

	public void dev(String message)
	{
		// The threshold is one above Integer.MIN_VALUE, lower than any other level these methods
		// ask about.
		if(!isLoggable(-2147483647)) return;
		journal.directLog(message);
	}

    public int getLogLevel() { return journal.getLogLevel(); }
    public void setLogLevel(int level) { journal.setLogLevel(level); }
    public PrintWriter getLogWriter() { return journal.getLogWriter(); }
    public void setLogWriter(PrintWriter parentlogger) { journal.setLogWriter(parentlogger); }
}
