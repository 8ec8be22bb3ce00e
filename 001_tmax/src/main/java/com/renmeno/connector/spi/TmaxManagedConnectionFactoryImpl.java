/*
 * Holds the deployment settings for outbound Tmax connections (primary and backup addresses,
 * timeouts, security, XA mode, XID mapping and logging) and turns them into connection factories
 * and managed connections. createConnectionFactory must run first. It builds a Journal from the
 * log settings, registers it under connectionName and stores it in logger, which
 * createManagedConnection and each TmaxManagedConnectionImpl read without a null check.
 * createManagedConnection passes this factory itself to the new managed connection, which pulls
 * every setting it needs through the getters here. getID combines a per-factory group ID with a
 * value from WebtIdGenerator to label each new connection.
 */
package com.renmeno.connector.spi;

import com.renmeno.connector.cci.TmaxConnectionFactoryImpl;
import com.renmeno.connector.util.logging.Journal;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

import tmax.webt.io.WebtIdGenerator;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.WebtJournalFactory;

/**
 * ManagedConnectionFactory
 * 
 */
public class TmaxManagedConnectionFactoryImpl implements
        ManagedConnectionFactory {
    private String host;
    private Integer host_port;
    private String backup;
    private Integer backup_port;
    /**
     * Must not be set to null, because TmaxManagedConnectionImpl unboxes it to choose between an
     * XA connection and a plain one.
     */
    private Boolean support_xa = new Boolean(false);
    /**
     * Applied to a new connection only when non-null; when it is null, setHeaderType is not called
     * at all.
     */
    private String headerType;
    /**
     * A null value reaches the connection constructor as -1.
     */
    private Integer connectTimeout;
    /** 인증 및 암호화 정책을 가져오는 방식 */
    private Boolean encryption = new Boolean(false);
    /** 도메인에 접속할 아이디 */
    private String userName;
    /** 도메인에 접속할 비밀번호 */
    private String userPasswd;
    /**
     * Passed unchanged, together with encryption, userName and userPasswd, to the connection's
     * setSecurityInformation before it connects.
     */
    private String domainName;
    private String domainPsswd;
    /** Blocking Timeout, 설정하지 않으면 적용하지 않음 */
    private Integer tpTimeout;
    /** Transaction Timeout, 설정하지 않으면 적용하지 않음 */
    private Integer txTimeout;
    private String fdlFile;
    /**
     * The XID mapper path and file are copied onto each connection after it connects, even when
     * they are null.
     */
    private String xidMapperPath;
    private String xidMapperFile;
    /**
     * Converted through WebtLogger.getLogLevel only when the logger is built, so changing it later
     * does not affect a logger that already exists.
     */
    private String logLevel = "info";
    private String logDir;
    private String logFile;
    // default : no limitation
    private Integer logValidDays = new Integer(-1);
    /**
     * Besides their getters, logDir, logFile, logBufSize, logValidDays and this format are read
     * only in createLogger, where they go to WebtJournalFactory.
     */
    private String logFileFormat = "MMddyyyy";
    private Integer logBufSize = new Integer(512);
    // using as logger name
    private String connectionName;
    /**
     * Null until createConnectionFactory runs; every managed connection built afterwards shares
     * this same reference.
     */
    private Journal logger;

    private Integer id = new Integer(0);
    /**
     * Fixed once per factory instance; getID adds a connection ID to it.
     */
    private int groupID = WebtIdGenerator.createGroupID();

    /**
     * Reads the same field as getFdlFile; setFdlFile writes it.
     */
    public String getFdlfile() {
        return fdlFile;
    }

    public void setFdlFile(String fdlfile) {
        this.fdlFile = fdlfile;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public String getHeaderType() {
        return headerType;
    }

    public void setHeaderType(String headerType) {
        this.headerType = headerType;
    }

    public Boolean getSupport_xa() {
        return support_xa;
    }

    public void setSupport_xa(Boolean support_xa) {
        this.support_xa = support_xa;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.resource.spi.ManagedConnectionFactory#createConnectionFactory()
     */
    public Object createConnectionFactory() throws ResourceException {
        // Delegates with a null ConnectionManager, so the logger is still created along this path.
        return createConnectionFactory(null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.resource.spi.ManagedConnectionFactory#createConnectionFactory
     * (javax.resource.spi.ConnectionManager)
     */
    public Object createConnectionFactory(ConnectionManager connectionManager)
            throws ResourceException {
        // Each call builds and registers a new logger and replaces this field, while connections
        // created earlier keep the Journal they copied.
        try {
            setLogger(createLogger());
        } catch (IOException e) {
            // An IOException during log setup stops factory creation and is rethrown as a
            // ResourceException.
            throw new ResourceException("can't create logger", e);
        }

        if (logger.isLoggable(-2147483647)) {
            logger.log("ManagedConnectionFactoryImpl.createConnectionFactory2");
        }
        // The new factory receives both the container's manager and this object.
        return new TmaxConnectionFactoryImpl(connectionManager, this);
    }
    
    private void setLogger(Journal loggerSpi){
        this.logger = loggerSpi ;
    }
    
    /**
     * Registers a WebtJournalFactory under connectionName and then asks WebtLogger for the logger
     * with that same name, so both calls must use one name. The result is cast to the connector's
     * own Journal type.
     */
    private Journal createLogger() throws IOException {
        WebtJournalFactory loggerFactory = new WebtJournalFactory(WebtLogger
                .getLogLevel(logLevel), logDir, logFile, logBufSize,
                logValidDays, logFileFormat);

        WebtLogger.addFactory(connectionName, loggerFactory);

        return (Journal) WebtLogger.getLogger(connectionName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.resource.spi.ManagedConnectionFactory#createManagedConnection(javax
     * .security.auth.Subject, javax.resource.spi.ConnectionRequestInfo)
     */
    public ManagedConnection createManagedConnection(Subject subject,
            ConnectionRequestInfo connectionRequestInfo)
            throws ResourceException {

        // logger is set only by createConnectionFactory, so that call must come first or this line
        // fails on null.
        if (logger.isLoggable(-2147483647)) {
            logger.log("ManagedConnectionFactoryImpl.createManagedConnection3 "
                    + connectionRequestInfo);
        }

        // The request info is not inspected here; the managed connection decides whether to use
        // its host and port or this factory's.
        return new TmaxManagedConnectionImpl(connectionRequestInfo, this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.resource.spi.ManagedConnectionFactory#getLogWriter()
     */
    public PrintWriter getLogWriter() throws ResourceException {
        // Returns null until createConnectionFactory has built the logger.
        return logger != null ? logger.getLogWriter() : null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.resource.spi.ManagedConnectionFactory#matchManagedConnections(java
     * .util.Set, javax.security.auth.Subject,
     * javax.resource.spi.ConnectionRequestInfo)
     */
    public ManagedConnection matchManagedConnections(Set connectionSet,
            Subject subject, ConnectionRequestInfo connectionRequestInfo)
            throws ResourceException {
        // Always returns null, so no connection in the given set is ever reported as a match.
        return null;
    }

    /*
     * @see
     * javax.resource.spi.ManagedConnectionFactory#setLogWriter(java.io.PrintWriter
     * )
     */
    public void setLogWriter(PrintWriter parentlogger) throws ResourceException {
        // A writer given before the logger exists is dropped, not kept for later.
        if (logger != null) {
            logger.setLogWriter(parentlogger);
        }

    }

    /**
     * 接入时要用到的备份服务器IP
     * 
     * @return String
     */
    public String getBackup() {
        return backup;
    }

    /**
     * 接入时要用到的备份服务器的IP设置
     * 
     * @param backup
     *            备份服务器IP
     */
    public void setBackup(String backup) {
        this.backup = backup;
    }

    /**
     * 接入时要用到的备份服务器端口
     * 
     * @return Integer
     */
    public Integer getBackup_port() {
        return backup_port;
    }

    /**
     * 接入时要用到的备份服务器的端口设置
     * 
     * @param backup_port
     *            备份服务器端口
     */
    public void setBackup_port(Integer backup_port) {
        this.backup_port = backup_port;
    }

    /**
     * 接入时要用到的服务器IP
     * 
     * @return String
     */
    public String getHost() {
        return host;
    }

    /**
     * 接入时要用到的服务器的IP设置
     * 
     * @param host
     *            服务器IP
     */
    public void setHost(String host) {
        // Used only when a managed connection is created without request info.
        this.host = host;
    }

    /**
     * 接入时要用到的服务器端口
     * 
     * @return Integer
     */
    public Integer getHost_port() {
        return host_port;
    }

    /**
     * 接入时要用到的服务器的端口设置
     * 
     * @param port
     *            服务器端口
     */
    public void setHost_port(Integer port) {
        // Used only when there is no request info; a null port becomes -1 in the connection.
        this.host_port = port;
    }

    /**
     * XID对应表文件名
     * 
     * @return String
     */
    public String getXidMapperFile() {
        return xidMapperFile;
    }

    /**
     * XID对应表文件名设置
     * 
     * @param xidMapperFile
     *            XID对应表文件名
     */
    public void setXidMapperFile(String xidMapperFile) {
        this.xidMapperFile = xidMapperFile;
    }

    /**
     * XID对应表文件路径
     * 
     * @return String
     */
    public String getXidMapperPath() {
        return xidMapperPath;
    }

    /**
     * XID对应表文件路径设置
     * 
     * @param xidMapperPath
     *            路径
     */
    public void setXidMapperPath(String xidMapperPath) {
        this.xidMapperPath = xidMapperPath;
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // Compares only the primary host; ports, backup address and all other settings are
        // ignored.
        if (obj instanceof TmaxManagedConnectionFactoryImpl) {
            if (host.equals(((TmaxManagedConnectionFactoryImpl) obj).getHost())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return 0;
    }

    public String getConnectionName() {
        return connectionName;
    }

    /**
     * Also the name the logger is registered under and the name inside every WebtConnectionID
     * built from this factory.
     */
    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public Integer getLogValidDays() {
        return logValidDays;
    }

    public void setLogValidDays(Integer logValidDays) {
        this.logValidDays = logValidDays;
    }

    /**
     * FDL 객체 생성시 필요한 FDL 파일 이름을 가져온다.
     * 
     * @return String
     */
    public String getFdlFile() {
        return fdlFile;
    }

    public String getLogDir() {
        return logDir;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public String getLogFileFormat() {
        return logFileFormat;
    }

    public void setLogFileFormat(String logFileFormat) {
        this.logFileFormat = logFileFormat;
    }

    /**
     * logger가 사용하는 Buffer Size를 리턴한다.
     */
    public Integer getLogBufSize() {
        return logBufSize;
    }

    /**
     * logger가 사용할 Buffer Size를 설정한다.
     * 
     * @param logBufSize
     */
    public void setLogBufSize(Integer logBufSize) {
        this.logBufSize = logBufSize;
    }

    /**
     * Returns the Journal built by createConnectionFactory, or null before that;
     * TmaxManagedConnectionImpl copies this reference in its constructor.
     */
    public Journal getLogger() {
        return logger;
    }

    /**
	 *	접속하고자 하는 인증서버의 Domain명이다.
	 */
	public String getDomainName() {
		return domainName;
	}

	/**
	 *	접속하고자 하는 인증서버의 Domain명을 설정한다.
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	/**
	 *	접속하고자 하는 인증서버의 Domain에 접속시 필요한 비밀번호이다.
	 */
	public String getDomainPsswd() {
		return domainPsswd;
	}

	/**
	 *	접속하고자 하는 인증서버의 Domain에 접속시 필요한 비밀번호를 설정한다.
	 */
	public void setDomainPsswd(String domainPsswd) {
		this.domainPsswd = domainPsswd;
	}

	/**
	 *	해당 사용자의 인증 정보,  암호화 여부를 가져오는 방식이다.
	 */
	public Boolean getEncryption() {
		return encryption;
	}

	/**
	 *	해당 사용자의 인증 정보,  암호화 여부를 가져오는 방식을 설정한다.
	 */
	public void setEncryption(Boolean encryption) {
		// Must stay non-null, because the managed connection calls booleanValue on it.
		this.encryption = encryption;
	}

	/**
	 *	Blocking Timeout 이다.
	 */
	public Integer getTpTimeout() {
		return tpTimeout;
	}

	/**
	 *	Blocking Timeout 을 설정한다.
	 * @param tpTimeout - Blocking Timeout
	 */
	public void setTpTimeout(Integer tpTimeout) {
		// When null, setBlockTimeout is skipped on new connections; otherwise the value is applied
		// after connect, and txTimeout is handled the same way.
		this.tpTimeout = tpTimeout;
	}

	/** 
	 *	Transaction Timeout 이다.
	 */
	public Integer getTxTimeout() {
		return txTimeout;
	}

	/** 
	 *	Transaction Timeout을 설정한다.
	 * @param txTimeout - Transaction Timeout
	 */
	public void setTxTimeout(Integer txTimeout) {
		this.txTimeout = txTimeout;
	}

	/** 도메인에 접속할 아이디 */
	public String getUserName() {
		return userName;
	}

	/** 도메인에 접속할 아이디를 설정 */
	public void setUserName(String domainID) {
		this.userName = domainID;
	}

	/** 도메인에 접속할 비밀번호 */
	public String getUserPasswd() {
		return userPasswd;
	}

	/** 도메인에 접속할 비밀번호를 설정 */
	public void setUserPasswd(String domainPsswd) {
		this.userPasswd = domainPsswd;
	}

    public int getID() {
        // Called once for each new managed connection. The group ID is fixed per factory, and the
        // second term comes from WebtIdGenerator on each call.
        return groupID + WebtIdGenerator.createConnectionID();
    }
}
