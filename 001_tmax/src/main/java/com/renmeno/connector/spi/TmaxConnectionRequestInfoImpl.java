package com.renmeno.connector.spi;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * 接入 Tmax 服务器时所需的必要信息，如服务器IP和端口
 * 
 */
public class TmaxConnectionRequestInfoImpl implements ConnectionRequestInfo {
    /**
     * Every field may be null: the no-argument constructor leaves all of them null, and the
     * two-argument constructor leaves backup, backup_port and connectTimeout null.
     */
    private String host;
    /**
     * host_port must be set before this object reaches TmaxManagedConnectionImpl, which unboxes it
     * with intValue() and no null check.
     */
    private Integer host_port;
    /**
     * TmaxManagedConnectionImpl reads only host and host_port from this object. The backup server,
     * backup port and timeout always come from the factory, so the values kept here are not used
     * there.
     */
    private String backup;
    private Integer backup_port;
    private Integer connectTimeout;

    /**
     * Constructor.
     */
    public TmaxConnectionRequestInfoImpl() {
    }

    /**
     * Constructor.
     * 
     * @param host
     *            server IP
     * @param port
     *            server port
     */
    public TmaxConnectionRequestInfoImpl(String host, Integer port) {
        this.host = host;
        this.host_port = port;
    }

    /**
     * Constructor
     * 
     * @param host
     *            server IP
     * @param port
     *            server port
     * @param backup
     *            backup server IP
     * @param backup_port
     *            backup server port
     * @param connectTimeout
     *            connection time out
     */
    public TmaxConnectionRequestInfoImpl(String host, Integer port,
            String backup, Integer backup_port, Integer connectTimeout) {
        this.host = host;
        this.host_port = port;
        this.backup = backup;
        this.backup_port = backup_port;
        this.connectTimeout = connectTimeout;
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
     * @param host_port
     *            服务器端口
     */
    public void setHost_port(Integer host_port) {
        this.host_port = host_port;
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
     * 连接超时时间
     * 
     * @return 连接超时时间
     */
    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * 设置连接超时时间
     * 
     * @param connectTimeout
     *            连接超时时间
     */
    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
}
