/*
 * Serializable holder of a shared connection group's settings and current counts, filled through
 * setters and read through getters. Two helpers turn the event flag bit mask and the header type
 * code into display text. Values are stored as given, with no validation or defaults beyond the
 * field initializers.
 */
package tmax.webt.external;

import java.io.Serializable;
import java.util.ArrayList;

public class SharedGroupInfo implements Serializable {
    private static final long serialVersionUID = -5018171923007705492L;
    /**
     * Package-private and reached through getLogInfo and setLogInfo rather than getLog and setLog.
     */
    LogInfo log;
    private String name;
    /**
     * Raw list that starts empty; setConnectionStat replaces the list itself, so it can become
     * null.
     */
    private ArrayList connectionStat = new ArrayList();
    private int connectTimeout;
    private String mainAddress;
    private String backupAddress;
    private boolean encryption;
    private String userName;
    private String userPassword;
    private String domainName;
    private String domainPassword;
    private int min;
    private int max;
    /**
     * Filled by setStep, whose argument is named rate.
     */
    private int step;
    /**
     * Filled by setPeriod, whose argument is named idleTime.
     */
    private long period;
    private boolean provision;
    private boolean check;
    private boolean autoClose;
    private boolean supportXA;
    private int tpTimeout;
    private int txTimeout;
    private int txBlockTimeout;
    private boolean enableEvent;
    private int eventFlag;
    /**
     * Read and written through getEventHandler and setEventHandler.
     */
    private String handlerName;
    private int headerType;
    /**
     * Read and written through getGroupSize and setGroupSize.
     */
    private int size;
    private int waiting;

    public SharedGroupInfo() {
    }

    public ArrayList getConnectionStat() {
        return connectionStat;
    }

    public void setConnectionStat(ArrayList connectionStat) {
        this.connectionStat = connectionStat;
    }

    public LogInfo getLogInfo() {
        return log;
    }

    public void setLogInfo(LogInfo log) {
        this.log = log;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setMainAddress(String mainAddress) {
        this.mainAddress = mainAddress;
    }

    public void setBackupAddress(String backupAddress) {
        this.backupAddress = backupAddress;
    }

    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setDomainPassword(String domainPassword) {
        this.domainPassword = domainPassword;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setStep(int rate) {
        this.step = rate;
    }

    public void setPeriod(long idleTime) {
        this.period = idleTime;
    }

    public void setProvision(boolean provision) {
        this.provision = provision;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public void setSupportXA(boolean supportXA) {
        this.supportXA = supportXA;
    }

    public void setTpTimeout(int tpTimeout) {
        this.tpTimeout = tpTimeout;
    }

    public void setTxTimeout(int txTimeout) {
        this.txTimeout = txTimeout;
    }

    public void setTxBlockTimeout(int txBlockTimeout) {
        this.txBlockTimeout = txBlockTimeout;
    }

    public void setEnableEvent(boolean enableEvent) {
        this.enableEvent = enableEvent;
    }

    public void setEventFlag(int eventFlag) {
        this.eventFlag = eventFlag;
    }

    public void setEventHandler(String handlerName) {
        this.handlerName = handlerName;
    }

    public void setHeaderType(int headerType) {
        this.headerType = headerType;
    }

    public void setGroupSize(int size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public String getMainAddress() {
        return mainAddress;
    }

    public String getBackupAddress() {
        return backupAddress;
    }

    public boolean getEncryption() {
        return encryption;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getDomainPassword() {
        return domainPassword;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getStep() {
        return step;
    }

    public long getPeriod() {
        return period;
    }

    public boolean getProvision() {
        return provision;
    }

    public boolean getCheck() {
        return check;
    }

    public boolean getAutoClose() {
        return autoClose;
    }

    public boolean getSupportXA() {
        return supportXA;
    }

    public int getTpTimeout() {
        return tpTimeout;
    }

    public int getTxTimeout() {
        return txTimeout;
    }

    public int getTxBlockTimeout() {
        return txBlockTimeout;
    }

    public boolean getEnableEvent() {
        return enableEvent;
    }

    public int getEventFlag() {
        return eventFlag;
    }

    /**
     * If all seven low bits are set (eventFlag & 0x7F equals 127), the result is "all". Otherwise
     * names for bits 2, 8, 4 and 16 are joined with ", " in that order. E.g. 10 (2+8) gives
     * "broadcast, sendtocli", and 20 (4+16) gives "notify, acall". With none of those four bits
     * set, e.g. 1 or 32, the result is "none".
     */
    public String getEventFlag(int eventFlag)
    {
        String result = "";
        if(127 == (eventFlag & 0x7F)) {
            return "all";
        }
        if(2 == (eventFlag & 2)) {
            result = "broadcast";

        }
        if(8 == (eventFlag & 8)) {
            result += (result.length() == 0 ? "" : ", ") + "sendtocli";
        }
        if (4 == (eventFlag & 4)) {
            result += (result.length() == 0 ? "" : ", ") + "notify";
        }
        if (16 == (eventFlag & 16)) {
            result += (result.length() == 0 ? "" : ", ") + "acall";
        }
        // Reached with result still the empty literal only when none of the four named bits is
        // set.
        if (result == "")
            return "none";
        return result;
    }

    /**
     * Applies getEventFlag(int) to the stored flag.
     */
    public String getEventFlagToString() {
		return getEventFlag(eventFlag);
	}

    public String getEventHandler() {
        return handlerName;
    }

    public int getHeaderType() {
        return headerType;
    }

    public String getHeaderTypeToString() {
        return headerTypeToString(getHeaderType());
    }

    /**
     * Codes 0 to 3 map to names. Any other value, including negatives, falls through to "default",
     * the same as 0.
     */
    public String headerTypeToString(int headerType) {
        if (headerType == 0) return "default";
        else if (headerType == 1) return "extendedV2";
        else if (headerType == 2) return "extendedV3";
        else if (headerType == 3) return "extendedV4";

        return "default";
    }

    public int getGroupSize() {
        return size;
    }

    /**
     * Holds whatever setWaiting last stored; nothing in this class computes it.
     */
    public int getWaiting() {
        return waiting;
    }

    public void setWaiting(int waiting) {
        this.waiting = waiting;
    }
}
