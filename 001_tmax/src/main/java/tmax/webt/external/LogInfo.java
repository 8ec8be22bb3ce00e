/*
 * Holds a serializable copy of logger settings. The no-arg constructor gives empty defaults, while
 * the WebtJournal constructor copies each setting from a live logger through the setters.
 * getLogLevelString turns the stored numeric level into a name.
 */
package tmax.webt.external;

import java.io.Serializable;

import tmax.webt.util.WebtJournal;

public class LogInfo implements Serializable
{
	private static final long serialVersionUID = 3362750274602819357L;
	private String dir;
	private String filename;
	private int loglevel;
	private String logformat;
	private int bufsize;
	private int validdays;

	public LogInfo() {
		dir = null;
		filename = null;
		loglevel = 0;
		logformat = null;
		bufsize = 0;
		// validdays defaults to -1 while the other numeric fields default to 0.
		validdays = -1;
	}
	
	/**
	 * Reads each value from the given logger once, so later changes to that logger are not seen
	 * here.
	 */
	public LogInfo(WebtJournal logger) {
		this.setLogBufSize(logger.getLogBufSize());
		this.setLogFormat(logger.getLogDateFormat());
		this.setLogLevel(logger.getLogLevel());
		this.setLogDir(logger.getDir());
		this.setLogFileName(logger.getFileName());
		this.setLogValidDays(logger.getLogValidDays());		
	}
	public String getLogDir()
	{
		return this.dir;
	}
	
	public String getLogFileName()
	{
		return this.filename;
	}
	
	public int getLogLevel()
	{
		return this.loglevel;
	}
	
	public String getLogLevelString()
	{
		return intToLogLevel(this.loglevel);		
	}
	
	public String getLogFormat()
	{
		return this.logformat;
	}
	
	public int getLogBufSize()
	{
		return this.bufsize;
	}
	
	public int getLogValidDays()
	{
		return this.validdays;
	}
	
	//setter
	
	public void setLogDir(String dir)
	{
		this.dir = dir;
	}
	
	public void setLogFileName(String filename)
	{
		this.filename = filename;
	}
	
	public void setLogLevel(int loglevel)
	{
		this.loglevel = loglevel;
	}
		
	public void setLogFormat(String logformat)
	{
		this.logformat = logformat;
	}
	
	public void setLogBufSize(int bufsize)
	{
		this.bufsize = bufsize;
	}
	
	public void setLogValidDays(int validdays)
	{
		this.validdays = validdays;
	}
	
	/**
	 * Only the six listed values have names; for example 700 gives "info", and a neighbouring
	 * value such as 701 gives "unknown".
	 */
	private String intToLogLevel(int logLevel) 
	{
		switch(logLevel) {
		case -2147483647:	return "dev"; 
		case 500:		return "debug";
		case 700:		return "info";
		case 900:		return "notice";
		case 1000:		return "fatal";
		case 2147483647:	return "off";
		default:		return "unknown";
		}
	}
}
