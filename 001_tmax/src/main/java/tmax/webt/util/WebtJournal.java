/*
 * Writes log lines stamped with the time and the calling thread's name, either to standard output
 * or to a file under a directory, and can switch to a new date-stamped file after a set number of
 * days. Each level method compares a fixed threshold with logLevel through isLoggable, then calls
 * the synchronized printLog, which writes the line and then asks checkLogfileDate whether enough
 * days have passed since lastCreated. If so, changeLogFile flushes, closes the file writer and
 * opens the next file named by getRollingFileName. changeConfig replaces every setting and reopens
 * the output in one locked step.
 */
package tmax.webt.util;

import com.renmeno.connector.util.logging.Journal;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import tmax.webt.WebtSystem;

public class WebtJournal implements Journal, Serializable
{
	/**
	 * Shared by all instances to find the day of year in checkLogfileDate, and locked on itself
	 * there because Calendar is not thread-safe.
	 */
	private static Calendar calendar = Calendar.getInstance();

	/**
	 * SimpleDateFormat is not thread-safe, so formatLogTime locks this shared instance around each
	 * format call.
	 */
	private static SimpleDateFormat logFormat = new SimpleDateFormat("[yyyy.MM.dd HH:mm:ss:SSS] ");
	/**
	 * Threshold read by isLoggable; it stays 0 unless set, which passes info, warning, severe and
	 * debug but not dev.
	 */
	private int logLevel;
	private String loggerName;
	private String logDir;
	private String logFile;
	/**
	 * Transient, so it is not written out with the rest of the object.
	 */
	private transient PrintWriter logout;
	private int bufferSize;
	private String dateFormat = "MMddyyyy";
	/**
	 * A negative value turns the day check off, and only a positive value makes the file name
	 * carry a date.
	 */
	private int validDays = -1;
	/**
	 * Day of year of the current dated file; -1 means none was created, which also keeps
	 * checkLogfileDate from ever returning true.
	 */
	private int lastCreated = -1;
	/**
	 * True while logout wraps System.out, so changeLogFile flushes it but does not close it.
	 */
	private boolean systemout = true;

	/**
	 * Writes to the given writer only; lastCreated stays -1, so no day change ever triggers a file
	 * switch.
	 */
	public WebtJournal(String loggerName, PrintWriter logout)
	{
		this.loggerName = loggerName;
		this.logout = logout;
	}

	public WebtJournal(String loggerName, String logDir, String logFile, int bufferSize, int validDays) throws IOException
	{
		this(loggerName, logDir, logFile, bufferSize, validDays, "MMddyyyy");
	}

	public WebtJournal(String loggerName, String logDir, String logFile, int bufferSize, int validDays, String dateFormat)
			throws IOException
	{
		this.loggerName = loggerName;
		this.validDays = validDays;
		this.bufferSize = bufferSize;
		this.dateFormat = dateFormat;

		// A null directory means autoflushing standard output; logDir and logFile stay null.
		if( logDir == null ) { // stdout
			logout = new PrintWriter(System.out, true);
			systemout = true;
			printLog(formatLogTime(new Date())+"WebT(version:{"+WebtSystem.version()+"}) logger start");
			return;
		}
		this.logDir = logDir;
		this.logFile = logFile;

		// need to create sequenced log file for rolling
		String fileName = (validDays>0) ? getRollingFileName() : logFile;

		// The file is opened for appending, so reopening the same name adds to what is there.
		logout = createFileWriter(logDir, fileName, bufferSize);
		systemout = false;
		printLog(formatLogTime(new Date())+"WebT(version:{"+WebtSystem.version()+"}) logger start");
	}

	public void setDateFormat(String format)
	{
		dateFormat = format;
	}

	private String getRollingFileName()
	{
		// Splits at the last dot and quotes both parts as literals around the date pattern, so
		// app.log with MMddyyyy becomes app_ plus the date plus .log; a name with no dot gets .log
		// added.
		int pos = logFile.lastIndexOf(".");
		String prefix = pos<0?logFile:logFile.substring(0,pos);
		String postFix = pos<0?".log":logFile.substring(pos);

		Calendar calendar = Calendar.getInstance();
		// This day of year is the baseline checkLogfileDate measures against.
		lastCreated = calendar.get(Calendar.DAY_OF_YEAR);
		return (new SimpleDateFormat("'"+prefix+"_'"+dateFormat+"'"+postFix+"'")).format(calendar.getTime());
	}

	private PrintWriter createFileWriter(String logDir, String logFile, int bufferSize)
		throws FileNotFoundException
	{
		File file = new File(logDir, logFile);
		FileOutputStream fos;

		// Missing parent directories are created first so opening a new path does not fail on
		// them.
		if( file.getParent() != null ) {
			new File(file.getParent()).mkdirs();
		}
		// If the append open fails it retries with a plain open; a failure there propagates as
		// FileNotFoundException.
		try {
			fos = new FileOutputStream(file, true);
		}
		catch( Throwable t ) {
			fos = new FileOutputStream(file);
		}
		BufferedOutputStream bos = new BufferedOutputStream(fos, bufferSize);
		// bufferSize must be positive or BufferedOutputStream throws IllegalArgumentException;
		// autoflush on println pushes each line through the buffer.
		return new PrintWriter(bos, true);
	}

	/**
	 * Returns true once the day of year of current is validDays or more past lastCreated, then
	 * moves lastCreated to today. With validDays 1 and lastCreated 40, a line on day 41 gives
	 * 41-40=1 >= 1, so the file changes; across a year end, lastCreated 364 and today 2 count as
	 * (365-364)+2=3 days.
	 */
	private synchronized boolean checkLogfileDate(long current)
	{
		if( lastCreated==-1 || validDays<0 ) {
			return false;
		}
		int today;
		synchronized( calendar ) {
			calendar.setTime(new Date(current));
			today = calendar.get(Calendar.DAY_OF_YEAR);
		}
		if( today == lastCreated ) {
			return false;
		}
		boolean change;
		if( today > lastCreated ) {
			change = ((today - lastCreated) >= validDays);
		}
		else  {  
			// next year
			change = (((365 - lastCreated) + today)>= validDays);
		}
		if( change ) {
			lastCreated = today;
		}
		return change;
	}

	private synchronized void changeLogFile()
	{
		// Flushing first sends buffered lines to the old file before it is closed.
		try {
			flush();
			if( !systemout ) {
				logout.close();
			}
			if( logDir == null ) {
				// SYSTEM.out
				logout = new PrintWriter(System.out, true);
				systemout = true;
				return;
			}
			String fileName = (validDays>0) ? getRollingFileName() :logFile;
			logout = createFileWriter(logDir, fileName, bufferSize);
			systemout = false;
		}
		catch(Exception ioe ) {
			logout = new PrintWriter(System.out, true);
			systemout = true;
			validDays = -1;
			lastCreated=-1;
		}
	}

	/**
	 * Larger numbers mean more severe; a message passes when its level is at or above logLevel.
	 */
	public boolean isLoggable(int level)
	{
		return (level>=logLevel);
	}

	public void info(String message)
	{
		if( !isLoggable(700) )
			return;
		printLog(message);
	}

	public void info(String message, Throwable t)
	{
		if( !isLoggable(700) )
			return;
		printLog(message);
		printLog(t);
	}

	public void warning(String message)
	{
		if( !isLoggable(900) )
			return;
		printLog(message);
	}

	public void warning(String message, Throwable t)
	{
		if( !isLoggable(900) )
			return;
		printLog(message);
		printLog(t);
	}

	public void severe(String message)
	{
		if( !isLoggable(1000) )
			return;
		printLog(message);
	}

	public void severe(String message, Throwable t)
	{
		if( !isLoggable(1000) )
			return;
		printLog(message);
		printLog(t);
	}

	/**
	 * Skips the level check, as log(message, t) does further down.
	 */
	public void directLog(String message)
	{
		printLog(message);
	}

	public void directLog(String message, Throwable t)
	{
		printLog(message);
		printLog(t);
	}

	public void setUseParentHandlers(boolean useParentHandlers)
	{
	}

	public void log(String message)
	{
		if( !isLoggable(700) )
			return;
		printLog(message);
	}

	public void debug(String message)
	{
		if( !isLoggable(500) )
			return;
		printLog(message);
	}

	public void debug(String message, Throwable t)
	{
		if( !isLoggable(500) )
			return;
		printLog(message);
		printLog(t);
	}

	public void dev(String message)
	{
		if( !isLoggable(-2147483647) )
			return;
		// Tags the line with the low 16 bits of the thread's hash code in hex: a hash of 0x1A2B3C
		// yields [THRD-2b3c].
		String threadNum = "[THRD-" + Integer.toHexString(Thread.currentThread().hashCode() & 0xFFFF) + "]";
		printLog(threadNum + message);
	}

	public int getLogLevel()
	{
		return logLevel;
	}

	public void log(String message, Throwable t)
	{
		printLog(message);
		printLog(t);
	}

	private static String formatLogTime(Date date)
	{
		synchronized( logFormat ) {
			return logFormat.format(date);
		}
	}

	/**
	 * The line is written before the date check, so the first line of a new period still goes to
	 * the old file and the following line opens the new one.
	 */
	private synchronized void printLog(String formatted)
	{
		long current = System.currentTimeMillis();

		logout.println(formatLogTime(new Date(current))+"("+Thread.currentThread().getName()+")" + formatted);
		if( checkLogfileDate(current) ) {
			changeLogFile();
		}
	}

	/**
	 * The stack trace goes to the same writer with no time stamp and never triggers the day check.
	 */
	private synchronized void printLog(Throwable t)
	{
		t.printStackTrace(logout);
	}

	private synchronized void flush()
	{
		logout.flush();
	}

	public String getLoggerName()
	{
		return loggerName;
	}

	public void setLogLevel(int logLevel)
	{
		this.logLevel = logLevel;
	}

	public void setValidDays(int validDays)
	{
		this.validDays = validDays;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	/**
	 * Holds the instance lock while replacing every setting and reopening, so no line is written
	 * between the two; a null logDir switches to standard output.
	 */
	public synchronized void changeConfig(String logDir, String logFile, int bufferSize, int validDays, String dateformat, int logLevel)
	{
		this.logDir = logDir;
		this.logFile = logFile;
		this.bufferSize = bufferSize;
		this.validDays = validDays;
		this.logLevel = logLevel;
		this.dateFormat = dateformat;
		changeLogFile();
	}

	/**
	 * Only 500, 700 and Integer.MAX_VALUE have names; any other value, including 900 and 1000, is
	 * reported as dev.
	 */
	public String getLogLevelString()
	{
		switch( logLevel ) {
		case 500 :
			return "debug";
		case 700 :
			return "info";
		case Integer.MAX_VALUE :
			return "none";
		}
		return "dev";
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer(128);
		buf.append("\tlog level                 : ").append(getLogLevelString());
		buf.append(WebtProperties.LS).append("\tlog file places           : ").append(logDir);
		buf.append(WebtProperties.LS).append("\tlog file name             : ").append(logFile);
		buf.append(WebtProperties.LS).append("\tlog buffer size           : ").append(bufferSize);
		buf.append(WebtProperties.LS).append("\tlog date format           : ").append(dateFormat);
		buf.append(WebtProperties.LS).append("\tlog valid days            : ").append(validDays);
		return buf.toString();
	}

	////////////////////////////////////////////////////////////////////////
	//
	//	properties
	//
	////////////////////////////////////////////////////////////////////////
	public String getDir()
	{
		return logDir;
	}

	public String getFileName()
	{
		return logFile;
	}

	public String getLogDateFormat()
	{
		return dateFormat;
	}

	public int getLogBufSize()
	{
		return bufferSize;
	}

	public int getLogValidDays()
	{
		return validDays;
	}


	public PrintWriter getLogWriter()
	{
		return logout;
	}


	/**
	 * Swaps the writer directly; systemout and the day-check state are left as they were.
	 */
	public void setLogWriter(PrintWriter parentlogger)
	{
		this.logout=parentlogger;
	}
}
