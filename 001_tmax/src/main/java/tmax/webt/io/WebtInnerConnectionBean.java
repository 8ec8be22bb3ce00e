package tmax.webt.io;

import java.net.UnknownHostException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jeus.util.trace.GID;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionEventListener;
import tmax.webt.WebtConnectionFactory;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.transaction.LocalTransactionStatusHandler;
import tmax.webt.util.DefaultExecutor;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.TmaxAddress;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtProperties;

/**
 * This abstract class is used for managing WebT Connection.
 */
public abstract class WebtInnerConnectionBean	implements WebtManagedConnection {
	
	/** For conn-listener support */
	private WebtConnectionEventListener listener = new WebtDefaultEventListener();

	/** connection factory which creates this connection object */
	protected WebtConnectionFactory factory;
	
	// logging
	protected final Journal logger;
	
	/** identifies this connection bean */
	protected final WebtConnectionID connectionID;
	
	protected final LocalTransactionStatusHandler handler;

	/** destroyed or not */
	protected boolean  destroyed;
	/** Whether connected to main WebT server or not. */
	protected boolean  mainConnected;
	// main and backup address
	protected TmaxAddress main;
	protected TmaxAddress backup;
	// current address
	protected TmaxAddress current;
	
	/** whether to encrypt on local connections */
	protected boolean  encryption;

	/** check connection alive or not */
	protected boolean  check;

	// real magic number
	protected int      magic = WebtHeader.MAGIC_NUMBERS[WebtProperties.HEADER_TYPE];
	
	
	protected String   domainname;
	protected String   domainpwd;
	protected String   username;
	protected String   userpwd;

	protected int      sysTPtimeout, sysTXtimeout;
	protected int	   connectTimeout;
	protected int		txBlockTimeout;
	
	protected int	   checkAliveTimeout = -1;
	
	/* transaction timestamp */
	protected long     startTime;
	
	protected long lastAccessTime;

	protected boolean  supportXA;

	protected int      xidNclhno = -1;
	protected int      txclii = -1;
	protected int      nodeno;
	protected int      clhi;
	protected int      myClid;
	
	private SynchronizedInt glono;
	
	private boolean interop;
	
	private boolean inPool;
	private long mtime;
	
	protected String tid = "";
	
	abstract public int        getMsgtype();
	abstract public String 	   getSvcname();
	
	abstract public void       setSvcname(String svcStr);
	abstract public void       setMsgtype(int i);

	/**
	 * A new connection ID is created, and both the transaction handler and the logger group derive
	 * from it.
	 */
	public WebtInnerConnectionBean() {
		connectionID = new WebtConnectionID();
		handler = new LocalTransactionStatusHandler(connectionID);
		logger = WebtLogger.getLogger(connectionID.getGroupName());
	}
	
	public WebtInnerConnectionBean(WebtConnectionID connectionID) {
		this.connectionID = connectionID;
		handler = new LocalTransactionStatusHandler(connectionID);
		logger = WebtLogger.getLogger(connectionID.getGroupName());
	}
	
	protected void initialize(int connTimeout,
			String host, int port, String host2, int port2) {
		
		// connecting timeout, 20 by default
        this.connectTimeout = connTimeout <= 0 ? 20 : connTimeout;
        // main and backup are set only here, so the address and port getters fail before
        // initialize runs.
        this.main = new TmaxAddress(host, port);
        this.backup = new TmaxAddress(host2, port2);
        // glono counts from 1 to 2047 (11 bits of the GID)
        this.glono = new SynchronizedInt(0, 1, 2047);
        
        this.lastAccessTime = System.currentTimeMillis();
    }

	public void setSecurityInformation(
		String user, String password, String domain, String domainPassword) {
		setSecurityInformation(false, user, password, domain, domainPassword);
	}
	
	/**
	 * Sets the security information; encryption decides whether
	 * local connections are encrypted.
	 */
	public void setSecurityInformation(boolean encryption,
			String user, String password, String domain, String domainPassword) {
		
		this.username = user;
		this.userpwd = password;
		this.domainname = domain;
		this.domainpwd = domainPassword;
		this.encryption = encryption;
	}
	
	public void setConnectionFactory(WebtConnectionFactory cf) {
		this.factory = cf;
	}

	/**
	 * Always throws in this class.
	 */
	public XAResource getXAResource() throws XAException {
		String message = MessageUtil.getText(connectionID, 9005);
		throw new XAException(message);
	}
	
	public LocalTransactionStatusHandler getLocalTransactionHandler() {
		return this.handler;
	}
    
	/**
	 * @return raw IP address of the current address
	 */
	public byte[] getCurrentIPAddress() throws UnknownHostException {
		// current is dereferenced without a null check, so call this only while connected;
		// getCurrentAddress and getCurrentPort handle null.
		return this.current.getIPAddress();
	}
	
	public String getCurrentAddress() {
		if (current == null) {
			return "No connection";
		} else {
			return current.getHostAddress();
		}
	}
	
	public int getCurrentPort() {
		if (current == null) {
			return 0;
		} else {
			return current.getHostPort();
		}
	}
	
    public String getAddress() {
        return main.getHostAddress();
    }
    
    public String getBackupAddress() {
        return backup.getHostAddress();
    }

    public int getPort() {
        return main.getHostPort();
    }

    public int getBackupPort() {
        return backup.getHostPort();
    }
    
    public String getUserName() {
    	return this.username;
    }
    
    public String getDomainName() {
    	return this.domainname;
    }
    
    public String getGroupName() {
    	return this.connectionID.getGroupName();
    }
    
    public WebtConnectionID getConnectionID() {
    	return connectionID;
    }
    
    public long getLastAccessTime() {
    	return this.lastAccessTime;
    }
    
    public void setBlockTimeout(int blockTimeout) {
        this.sysTPtimeout = blockTimeout;
    }
    
    public void setTxtimeout(int txTimeout) {
        this.sysTXtimeout = txTimeout;
    }

	public void setTxBlocktimeout(int timeout) {
		this.txBlockTimeout = timeout;
	}
    public void setSupportXA(boolean b) {
        this.supportXA = b;
    }

    /**
     * Writes the same field as setCheckAliveTimeout.
     */
    public void setCheckConnectTimeout(int addCheckTimeout) {
        this.checkAliveTimeout = addCheckTimeout;
    }
    
    /** defines timeout to check whether connection is alive or not */
    public void setCheckAliveTimeout(int timeout) {
    	this.checkAliveTimeout = timeout;
    }

    /**
     * Non-positive settings fall back to defaults. These are 60 for the block timeout, 180 for the
     * transaction timeout and 60 for the transaction block timeout. The alive check defaults to
     * 20, and its field starts at -1.
     */
    public int getDefaultTimeout() {
    	return this.sysTPtimeout > 0 ? this.sysTPtimeout : 60;
    }
    
    public int getDefaultTXtimeout() {
    	return this.sysTXtimeout > 0 ? this.sysTXtimeout : 180;
    }
    
    public int getDefaultTXBlocktimeout() {
    	return this.txBlockTimeout > 0 ? this.txBlockTimeout : 60;
    }
    
    public int getDefaultCheckTimeout() {
    	return this.checkAliveTimeout > 0 ? this.checkAliveTimeout : 20;
    }
    public int getCheckAliveTimeout() {
    	return this.checkAliveTimeout > 0 ? this.checkAliveTimeout : 20;
    }

    /**
     * Reading the start time counts as an access and refreshes lastAccessTime.
     */
    public synchronized long getStartTime() {
    	this.lastAccessTime = System.currentTimeMillis();
    	return this.startTime;
    }
    
    public synchronized void setStartTime(long start) {
    	this.startTime  = start;
    	this.lastAccessTime = start;
    }
    
	public boolean isXATransacted() {
		return false;
	}
	
	public boolean isLocalTransacted() {
		return this.handler.isTransacted();
	}
	/**
	 * Whether this connection is connected to main address 
	 * through main socket connection or not. 
	 */
    public boolean isConnectedToMain() {
        return (isClosed() == false) && mainConnected;
    }

	public boolean isTransactionCleared() {
		return this.handler.isCleared();
	}

	public boolean isSupportXA() {
    	return this.supportXA;
    }

	public boolean isInterop() {
		return this.interop;
	}

	public void setInterop(boolean b) {
		this.interop = b;
	}
	
	/** defines whether check connection alive or not */
	public void setCheckConnection(boolean c) {
		this.check = c;
	}

    /**
     * This method is to set magic number for header of different type. 
     * @param type index into WebtHeader.MAGIC_NUMBERS
	 */
	public void setMagicType(int type) {		
		// type must be 0-3, as returned by WebtHeader.getHeaderTypeIndex; any other value throws
		// ArrayIndexOutOfBoundsException.
		this.magic = WebtHeader.MAGIC_NUMBERS[type];
	}	
	
	//////////////////////////////////////////////////////////////////////
	//- Helper methods for GID

	/**
	 * This methods are used during writing and reading
	 */
	protected GID getGID() {
		
		//- header would be extended only if it, should extend header for gid
		if( this.magic != WebtHeader.EXTENDED_MAGIC_NUMBER_V4 ) {
			return null;
		}
			
		// reading property
		boolean isSave = Boolean.getBoolean("tmaxapmgid");		
		// Boolean.getBoolean is true only when the system property tmaxapmgid equals "true",
		// ignoring case. This matches the gate in WebtHeader.readGID.
		if( isSave==false )
		{
			return null;
		}

		// check gid
		GID gid = GID.getCurrentGID();
		// A GID already current takes precedence. A created GID is not made current here, so each
		// call without one builds a new GID.
		if( gid!=null ) {
			return gid; 
		}
		
		// create GID
		return this.createGID();
	}

	
	/**
	 * (XID Nclhno) 4 - Gid[0]
	 * + (Local TX ClientID) 13 bit[0001 1111 11111 0000 0000 0000 000000] - Gid[1]
	 * + (glono) 11bit[0000 0000 00000 1111 11111 0000 0000] - Gid[1]
	 * + (argno) 8bit[0000 0000 00000 0000 00000 1111 11111] - Gid[1]
	 * + (SeqNumber) 16bit[1111 1111 11111 1111] separate attr.
	 */
	private GID createGID() {
		
		//- no GID without client ids
		if (this.xidNclhno < 0 || this.txclii < 0)
		{
			return null;
		}
		
		int gidFrom = this.xidNclhno;
		// A txclii from 4096 to 8191 sets bit 31 once shifted, which makes Gid[1] negative.
		int gidCont = this.txclii & 0x00001FFF;
		// Each call takes the next glono, so two GIDs built on one connection differ in Gid[1].
		int glono 	= this.glono.increment();

		gidCont <<= 19;
		glono &= 0x000007FF;
		glono <<= 8;

		// Gid[1] = (txclii & 0x1FFF) << 19 | (glono & 0x7FF) << 8 | argno 1. The fields do not
		// overlap, so adding them equals OR-ing them. For example, txclii 5 and glono 3 give
		// 2621440 + 768 + 1 = 2622209 (0x280301).
		gidCont += glono;
		gidCont++;		// argno start 1
		GID gid = new GID(new int[] { gidFrom, gidCont }, 0);

		return gid;
	}	
	
	//////////////////////////////////////////////////////////////////////	
	
	
	/* For conn-listener */ 
	public synchronized void setEventListener(WebtConnectionEventListener l) {
		this.listener = l;
    }

	/* For conn-listener */ 
	public synchronized void removeEventListener() {
		// After removal, close and error events destroy the bean directly and execute falls back
		// to DefaultExecutor.
		this.listener = null;
    }

	public void execute(Runnable target) {

		WebtConnectionEventListener l = listener;
		if (l == null) {
			DefaultExecutor.executeThis(target);
		} else {
			l.execute(target);
		}
	}

	/**
	 * tid is cleared first. Without a listener the bean destroys itself; otherwise the listener
	 * decides. Any Throwable from the listener is swallowed, so closing never fails the caller.
	 */
	public synchronized void connectionClosed(WebtConnection conn) {
		
		// remove tid 
		this.tid = "";
		
		
		if (listener == null) {
			this.destroy();
		} else {
			try {
				listener.connectionClosed(this);
			} catch(Throwable th) {
				// nothing to do 
			}
		}
	}
	
	/**
	 * An I/O error is handled the same way as connectionClosed.
	 */
	public synchronized void connectionErrorOccurred(
			WebtConnection conn, WebtIOException e) {
		
		// remove tid
		this.tid = "";
		
		if (listener == null) {
			this.destroy();
		} else {
			try {
				listener.connectionErrorOccurred(this, e);
			} catch(Throwable th) {
				// nothing to do 
			}
		}
	
	}

	/**
	 * Always throws WebtIOException with code 24 and never returns a connection.
	 */
	public synchronized WebtManagedConnection xaProtocolFailed()
			throws WebtException {
	    String nmsg = MessageUtil.getText(this.connectionID, 8106);
	    throw new WebtIOException(24, nmsg);
	}
	
	public int hashCode() {
		return connectionID.hashCode();
	}

	/**
	 * Connections are equal when their connection IDs are equal.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		// Any WebtManagedConnection with an equal connection ID is equal, whatever its class;
		// hashCode uses the same ID.
		if (o instanceof WebtManagedConnection) {
			WebtManagedConnection with = (WebtManagedConnection)o;
			return connectionID.equals(with.getConnectionID());
		}
		return false;
	}

	/** 
	 * @return MCID(current connection info.) 
	 */
	public String toString() {
		return "MC" + connectionID 
			+ '[' + (current != null ? current.toString() : "not-connected") + ']';
	}

	/**
	 * @return the inPool
	 */
	public boolean isInPool() {
		return inPool;
	}

	/**
	 * @param inPool the inPool to set
	 */
	public void setInPool(boolean inPool) {
		// mtime is stamped on every change of pool state.
		setMtime(System.currentTimeMillis());
		this.inPool = inPool;
 	}

	public long getMtime() {
		return mtime;
	}


	public void setMtime() {
		this.mtime = System.currentTimeMillis();
	}
	
	public void setMtime(long mtime) {
		this.mtime = mtime;
	}
		
	public String getTid() {
		return this.tid;
	}
	
	public void setTid(String tid) {
		this.tid = tid;
	}
	
}
