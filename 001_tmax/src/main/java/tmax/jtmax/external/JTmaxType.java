/*
 * Reads every setting of one context once, in the constructor, and only hands the values out
 * through getters afterwards, so a later change to the map is not seen. Each read passes the
 * context name, the key and a last argument to MapPropertyTool. toString gives one summary line
 * and leaves out the log format, buffer size and valid-day settings.
 */
package tmax.jtmax.external;

import java.util.Map;

import tmax.webt.util.MapPropertyTool;

/**
 * The settings of one jtmax context, read from "<context>.<key>" (a key without the context prefix
 * is the default for every context). Keys: listen-port, min, max, step, period, irt-period,
 * fdl-file, default-charset, mbean, log-file-name (a path: its directory is the log directory),
 * log-level, log-file-format, log-buffer-size, log-valid-day.
 */
public class JTmaxType {

	private String contextName;
	/**
	 * listenPort and logValidDay are read with getIntegerValue and get -1 as the last argument.
	 * The other ints are read through getPositiveIntegerValue.
	 */
	private int listenPort, min, max, step, period, irtPeriod, logBufferSize, logValidDay;
	private String fdlFile, defaultCharset, logDir, logFileName, logFileFormat, logLevel;
	private boolean mbean;

	/**
	 * The map is raw and is only read here; it is not kept after the constructor returns.
	 */
	public JTmaxType(Map map, String contextName) {
		this.contextName = contextName;
		listenPort = MapPropertyTool.getIntegerValue(map, contextName, "listen-port", -1);
		min = MapPropertyTool.getPositiveIntegerValue(map, contextName, "min", 1);
		max = MapPropertyTool.getPositiveIntegerValue(map, contextName, "max", 10);
		step = MapPropertyTool.getPositiveIntegerValue(map, contextName, "step", 1);
		period = MapPropertyTool.getPositiveIntegerValue(map, contextName, "period", 0);
		irtPeriod = MapPropertyTool.getPositiveIntegerValue(map, contextName, "irt-period", 0);
		fdlFile = MapPropertyTool.getStringValue(map, contextName, "fdl-file", null);
		defaultCharset = MapPropertyTool.getStringValue(map, contextName, "default-charset", null);
		mbean = MapPropertyTool.getBooleanValue(map, contextName, "mbean", false);

		// The one log-file-name string feeds both logDir and logFileName, so the directory and the
		// name always come from the same value.
		String logFile = MapPropertyTool.getStringValue(map, contextName, "log-file-name", null);
		logDir = MapPropertyTool.getDir(logFile);
		logFileName = MapPropertyTool.getFileName(logFile);
		// The log level is a plain string ("info" as the last argument) and is not checked here.
		logLevel = MapPropertyTool.getStringValue(map, contextName, "log-level", "info");
		logFileFormat = MapPropertyTool.getStringValue(map, contextName, "log-file-format", "MMddyyyy");
		logBufferSize = MapPropertyTool.getPositiveIntegerValue(map, contextName, "log-buffer-size", 512);
		// This is read like listen-port, with the signed integer getter and -1.
		logValidDay = MapPropertyTool.getIntegerValue(map, contextName, "log-valid-day", -1);
	}

	public int getListenPort() { return listenPort; }

	public int getMin() { return min; }

	public int getMax() { return max; }

	public int getStep() { return step; }

	public int getPeriod() { return period; }

	public int getIrtPeriod() { return irtPeriod; }

	public String getFdlFile() { return fdlFile; }

	public String getDefaultCharset() { return defaultCharset; }

	public boolean isMbean() { return mbean; }

	public String getLogDir() { return logDir; }

	public String getLogFileName() { return logFileName; }

	public String getLogFileFormat() { return logFileFormat; }

	public String getLogLevel() { return logLevel; }

	public int getLogBufferSize() { return logBufferSize; }

	public int getLogValidDay() { return logValidDay; }

	public String toString() {
		// The log part joins the directory and the name with "/", so a split path prints again as
		// one path.
		return "JTMAX context [" + contextName + "] listen-port=" + listenPort + ", min=" + min
				+ ", max=" + max + ", step=" + step + ", period=" + period + ", irt-period=" + irtPeriod
				+ ", fdl-file=" + fdlFile + ", default-charset=" + defaultCharset + ", mbean=" + mbean
				+ ", log=" + logDir + "/" + logFileName + "(" + logLevel + ")";
	}
}
