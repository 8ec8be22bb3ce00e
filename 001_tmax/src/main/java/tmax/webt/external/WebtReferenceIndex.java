/*
 * Fixes the position of each RefAddr in the Reference that WebtPoolReference writes and reads
 * back; slot 15 holds the delegation list for clustered pools or the serialized data source
 * otherwise.
 */
package tmax.webt.external;

public interface WebtReferenceIndex {
  public static final int
  LOGLEVEL = 0,
  LOGDIR = 1,
  LOGFILENAME = 2,
  LOGBUFSIZE = 3,
  LOGVALIDDAYS = 4,
  LOGDATEFORMAT = 5,
  MONITORINTERVAL = 6,
  CHECKALIVE = 7,
  ENABLEFAILBACK = 8,
  HMS_NAME = 9,
  HMS_TYPE = 10,
  CHECKFIRSTCONNECTION = 11,
  CHECKFIRSTCONNECTION_COUNT = 12,
  INDEX_PLUS = 4,
  CLUSTER_TYPE = 13,
  EXPORTNAME = 14,
  BACKUPLIST = 15,
  DATASOURCE = 15,
  MIN = 16,
  MAX = 17,
  STEP = 18,
  RESIZINGPERIOD = 19,
  FAIRDISTRIBUTE = 20,
  AUTOCLOSE = 21,
  FDLPATH = 22,
  DEFAULTCHARSET = 23,
  MBEAN = 24,
  CONNECTIONTIMEOUT = 25;
}
