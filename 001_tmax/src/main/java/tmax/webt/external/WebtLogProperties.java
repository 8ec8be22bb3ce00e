package tmax.webt.external;

import tmax.common.util.logging.JournalFactory;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.WebtJournalFactory;

/**
 * WEB/T 로깅 property 값들을 유지하는 클래스.
 */

public class WebtLogProperties {

	private String logLevel = "info";
	private String logDir;
	private String logFile;
	private String logDateFormat;
	private int bufferSize = 512;
	private int validDays = -1;
	
	public WebtLogProperties(String logLevel, String logDir, String logFile, int bufferSize,
			int validDays, String logDateFormat) {
		this.logLevel = logLevel;
		if (logDir != null) this.logDir = logDir;
		this.logFile = logFile;
		this.bufferSize = bufferSize;
		this.validDays = validDays;
		this.logDateFormat = logDateFormat;
	}

	/**
	 * @return Returns the logLevel.
	 */
	public String getLogLevel() {
		return logLevel;
	}
	
	/**
	 * @return Returns the logDir.
	 */
	public String getLogDir() {
		return logDir;
	}
	
	/**
	 * @return Returns the logFile.
	 */
	public String getLogFile() {
		return logFile;
	}
	
	/**
	 * @return Returns the bufferSize.
	 */
	public int getBufferSize() {
		return bufferSize;
	}
	/**
	 * @return Returns the validDays.
	 */
	public int getValidDays() {
		return validDays;
	}

	/**
	 * @return Returns the LogDateFormat.
	 */
	public String getLogDateFormat() {
		return logDateFormat;
	}

	public JournalFactory createJournalFactory() {
		return new WebtJournalFactory(WebtLogger.getLogLevel(logLevel), logDir, logFile, bufferSize,
				validDays, logDateFormat);
	}
}
