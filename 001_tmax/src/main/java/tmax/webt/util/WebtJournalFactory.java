/*
 * Creates journals that all share the level and file settings given to the constructor, writing to
 * standard output when no directory is set and to a file journal otherwise. When the file journal
 * cannot be opened, createLogger prints the stack trace and returns a standard-output journal, so
 * the IOException does not reach the caller.
 */
package tmax.webt.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import tmax.common.util.logging.Journal;
import tmax.common.util.logging.JournalFactory;

public class WebtJournalFactory implements JournalFactory
{
	private int logLevel;
	private String logDir;
	private String fileName;
	private int bufferSize;
	private int validDays;
	private String dateFormat;

	public WebtJournalFactory(int logLevel, String logDir, String fileName, int bufferSize, int validDays, String dateFormat)
	{
		this.logLevel = logLevel;
		this.logDir = logDir;
		this.fileName = fileName;
		this.bufferSize = bufferSize;
		this.validDays = validDays;
		this.dateFormat = dateFormat;
	}

	public Journal createLogger(String name)
	{
		try {
			return (logDir == null ? createStreamLogger(name, System.out, 0) : createFileLogger(name, logDir, fileName, bufferSize, validDays, dateFormat));
		}
		catch(IOException e) {
			e.printStackTrace();
			return createStreamLogger(name, System.out, 0);
		}
	}

	/**
	 * The factory's logLevel is applied here because the journal constructor leaves the level at
	 * 0.
	 */
	public Journal createFileLogger(String name, String logdir, String logFile, int buffersize, int validDays, String dateFormat)
		throws IOException
	{
		Journal journal = new WebtJournal(name, logdir, logFile, buffersize, validDays, dateFormat);
		journal.setLogLevel(logLevel);
		return journal;
	}

	/**
	 * The writer autoflushes on each println, and the journal has no directory, so it never
	 * switches files.
	 */
	public Journal createStreamLogger(String name, OutputStream out, int buffersize)
	{
		PrintWriter writer = new PrintWriter(out, true);
		Journal journal = new WebtJournal(name, writer);
		journal.setLogLevel(logLevel);
		return journal;
	}

	public String toString()
	{
		String result="logLvl:"+logLevel+",logDir:"+logDir+",fileName:"+fileName+",validDays:"+validDays;
		return result;
	}
}
