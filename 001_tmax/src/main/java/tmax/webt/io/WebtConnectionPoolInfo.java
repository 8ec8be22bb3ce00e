/*
 * Carries a snapshot of one connection pool group for inquiry: its configured sizing (initial and
 * maximum capacity, increment rate, idle time), live counts set after construction, lifetime
 * create and close totals, waiting threads and addresses. Setters store values without checks, and
 * the active count and toString summary are derived from the stored total and free counts.
 */
package tmax.webt.io;

import java.io.Serializable;

/**
 * This class is to inquiry connection pool information
 */
public class WebtConnectionPoolInfo implements Serializable {

    private int initCapacity;
    private int maxCapacity;
    private int incrementRate;
    /**
     * Kept as long, though setMaxIdleTime accepts only an int that is widened on store.
     */
    private long maxIdleTime;
    private String groupName;
    private int currentPoolSize;
    private int freeConnectionNum;
    private int createCount;
    private int closeCount;
    private int waitingThreadCount;
    /**
     * Holds the array reference passed to setAddressInfo; null until that setter runs.
     */
    private String[] address;

    /**
     * Only the group name is set; capacities, rate, idle time and all counts stay 0 until their
     * setters run.
     */
    public WebtConnectionPoolInfo(String groupName) {
        this.groupName = groupName;
    }

    public WebtConnectionPoolInfo(String groupName, int initCapacity, int maxCapacity, int incrementRate, long maxIdleTime) {
        this.groupName = groupName;
        this.initCapacity = initCapacity;
        this.maxCapacity = maxCapacity;
        this.incrementRate = incrementRate;
        this.maxIdleTime = maxIdleTime;
    }

    public void setGroupName(String groupname) {
        this.groupName = groupname;
    }

    public void setCurrentPoolSize(int num) {
        this.currentPoolSize = num;
    }

    public void setFreeConnectionNum(int num) {
        this.freeConnectionNum = num;
    }

    public void setInitCapacity(int cap) {
        this.initCapacity = cap;
    }

    public void setMaxCapacity(int cap) {
        this.maxCapacity = cap;
    }

    public void setIncrementRate(int cap) {
        this.incrementRate = cap;
    }

    public void setMaxIdleTime(int time) {
        this.maxIdleTime = time;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public int getCurrentPoolSize() {
        return this.currentPoolSize;
    }

    public int getFreeConnectionNum() {
        return this.freeConnectionNum;
    }

    /**
     * Derived, not stored: with 10 connections in the pool and 3 free this gives 7. It goes
     * negative if the free count set exceeds the pool size, since neither setter checks the other.
     */
    public int getActiveConnectionNum() {
        return this.currentPoolSize - this.freeConnectionNum;
    }

    public int getInitCapacity() {
        return this.initCapacity;
    }

    public int getMaxCapacity() {
        return this.maxCapacity;
    }

    public int getIncrementRate() {
        return this.incrementRate;
    }

    public long getMaxIdleTime() {
        return this.maxIdleTime;
    }

    public void setCreateCount(int i) {
        this.createCount = i;
    }

    public void setCloseCount(int i) {
        this.closeCount = i;
    }

    /**
     * Stores into waitingThreadCount, which getWaitingCount reads back.
     */
    public void setWaitingCount(int i) {
        this.waitingThreadCount = i;
    }

    public int getCreateCount() {
        return this.createCount;
    }

    public int getCloseCount() {
        return this.closeCount;
    }

    public int getWaitingCount() {
        return this.waitingThreadCount;
    }

    public String toString() {

        // Compact monitor line built from the same counts, so active 7, free 3, total 10 prints as
        // "[GRPMON-001] A7/F3/T10".
        return "[GRPMON-001] " + "A" + getActiveConnectionNum() + "/F" + this.freeConnectionNum + "/T" + this.currentPoolSize;
    }

    public void setAddressInfo(String[] address) {
        this.address = address;
    }

    public String[] getAddressInfo() {
        return this.address;
    }


}
