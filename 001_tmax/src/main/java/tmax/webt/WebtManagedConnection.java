/*
 * Contract for a connection object that also acts as a connection factory, connection event
 * handler and service definition. It adds connect calls, XA and local transaction access, timeout
 * setters paired with getters for default values, and status checks for closed, destroyed,
 * transacted and live state. Pool bookkeeping is declared through flag pairs such as
 * setInPool/isInPool, setWillRemove/getWillRemove and setWithoutTpend/getWithoutTpend, whose
 * meaning rests with each implementation.
 */
package tmax.webt;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import tmax.webt.transaction.LocalTransactionStatusHandler;
import tmax.webt.util.WebtConnectionID;

public interface WebtManagedConnection 
                extends WebtConnectionFactory, WebtConnectionEventHandler, 
                                                   WebtServiceDefinition {

    public XAResource getXAResource() throws XAException;
    public LocalTransactionStatusHandler getLocalTransactionHandler(); 
    /**
     * connect comes in two forms: one with an explicit timeout and one without, which leaves the
     * timeout to the implementation.
     */
    public void connect(long timeout) throws WebtIOException, WebtServiceException;
    public void connect() throws WebtIOException, WebtServiceException;     
    public WebtConnectionID getConnectionID();
    public boolean checkAvailable();
    /**
     * An overload of checkAvailable that takes an isOnline argument; the no-argument form leaves
     * that choice to the implementation.
     */
    public boolean checkAvailable(boolean isOnline);
    public String getGroupName();
	public void setBlockTimeout(int blockTimeout);
	public void setTxtimeout(int txTimeout);
	public void setTxBlocktimeout(int txBlockTimeout);
	public void setCheckConnectTimeout(int checkconnectTimeout);
    public void setCheckAliveTimeout(int checkaliveTimeout);
    public void setSupportXA(boolean isSupportXA);
    public int getDefaultTimeout();
    public int getDefaultTXtimeout();
    public int getDefaultTXBlocktimeout();
    public int getDefaultCheckTimeout();
    public int getCheckAliveTimeout();
    public String getCurrentAddress();
    public int  getCurrentPort();
    public long getLastAccessTime();
    public long getStartTime();
    public void setStartTime(long startTime);
    public boolean isConnectedToMain();
    public boolean isClosed();
    public boolean isDestroyed();
    public boolean isXATransacted();    
    public boolean isLocalTransacted();
    public boolean isTransactionCleared();
    public boolean isSupportXA();
    public boolean isInterop();
    public void setInterop(boolean isInterop);

    public void cleanup();
    public void destroy();
    
    /**
     * Only declares a flag with a setter and getter; the implementation decides what a true value
     * leads to.
     */
    public void setWillRemove(boolean willRemove);    
    public boolean getWillRemove();
    
    public boolean checkLive();
    public int getPingFailReason();
    public void clearReadBuffer();
    public void connectToMainBackup(boolean isBackup);
    public void setInPool(boolean inPool);
    public void setMtime(); 
    public boolean isInPool();
    public void setSvcname(String svcname);
    public void setMsgtype(int msgtype);
    public void setWithoutTpend(boolean withoutTpend); 
    public boolean getWithoutTpend();
}
