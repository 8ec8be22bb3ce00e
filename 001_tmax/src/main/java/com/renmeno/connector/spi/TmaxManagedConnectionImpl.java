/*
 * Opens one physical Tmax connection per managed connection, and it does so inside the
 * constructor. It chooses an XA or a plain connection from the factory's support_xa flag. It takes
 * host and port from the request info when that is given, and otherwise from the factory. Security
 * settings, the connect itself, timeouts and XID mapping are then applied in that order. The
 * connected inner connection is wrapped in a WebtConnection that local transactions share.
 * Application handles come from getConnection, and their close is reported to registered container
 * listeners through externalClose.
 */
package com.renmeno.connector.spi;

import com.renmeno.connector.cci.TmaxConnectionImpl;
import com.renmeno.connector.util.logging.Journal;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import tmax.webt.WebtConnection;
import tmax.webt.WebtTransaction;
import tmax.webt.io.WebtInnerConnection;
import tmax.webt.jeus.WebtXAConnection;
import tmax.webt.util.WebtConnectionID;

/**
 * ManagedConnection
 * 
 */
public class TmaxManagedConnectionImpl implements ManagedConnection {
    /**
     * The factory whose settings drive the constructor.
     */
    private TmaxManagedConnectionFactoryImpl mcf;
    /**
     * The single physical Tmax connection, either a WebtXAConnection or a WebtInnerConnection;
     * destroy releases it and getXAResource asks it for the XA resource.
     */
    private WebtInnerConnection inCon;
    /**
     * Wraps inCon; every LocalTransaction from getLocalTransaction runs on this same wrapper.
     */
    private WebtConnection webtCon;
    /**
     * Listeners notified by externalClose; addConnectionEventListener keeps duplicates out.
     */
    private List eventListeners;
    private Journal logger;

    /**
     * The network connect happens here and not in getConnection, so building this object already
     * opens the server connection.
     */
    public TmaxManagedConnectionImpl(ConnectionRequestInfo CRinfo,
            ManagedConnectionFactory factory) {
        mcf = (TmaxManagedConnectionFactoryImpl) factory;
        // Must run before the first isLoggable call below, and the factory must already have built
        // its logger in createConnectionFactory.
        setLogger(factory);

        // A missing port becomes -1 and is passed on unchanged.
        int host_port = -1;
        int backup_port = -1;
        if (mcf.getHost_port() != null)
            host_port = mcf.getHost_port().intValue();
        if (mcf.getBackup_port() != null)
            backup_port = mcf.getBackup_port().intValue();
        if (inCon == null) {
            int connectTimeout = -1;
            if (mcf.getConnectTimeout() != null)
                connectTimeout = mcf.getConnectTimeout().intValue();

            if (logger.isLoggable(-2147483647))
                logger.log("get Support XA : "
                        + mcf.getSupport_xa().booleanValue());
            // The ID pairs the factory's connection name with a number from mcf.getID(), whose
            // group part is fixed per factory.
            WebtConnectionID connId = new WebtConnectionID(
                    mcf.getConnectionName(), mcf.getID());
            // This is auto-unboxing, so support_xa must be non-null; true selects
            // WebtXAConnection.
            if (mcf.getSupport_xa()) {
                if (logger.isLoggable(-2147483647))
                    logger.log("Webt XAConnection Create");
                // When given, the request info must be a TmaxConnectionRequestInfoImpl with a
                // non-null port. Only its host and port are used; the backup address, backup port
                // and timeout still come from the factory. For example, request info A:9000 with
                // factory backup B:9001 connects with A:9000 and backup B:9001.
                if (CRinfo != null) {
                    inCon = new WebtXAConnection(
                            connId,
                            ((TmaxConnectionRequestInfoImpl) CRinfo).getHost(),
                            ((TmaxConnectionRequestInfoImpl) CRinfo)
                                    .getHost_port().intValue(), mcf.getBackup(),
                            backup_port, connectTimeout);
                } else {
                    inCon = new WebtXAConnection(connId, mcf.getHost(),
                            host_port, mcf.getBackup(), backup_port,
                            connectTimeout);
                }
            } else {
                // Picks the host the same way as the XA branch above.
                if (CRinfo != null) {
                    inCon = new WebtInnerConnection(
                            connId,
                            ((TmaxConnectionRequestInfoImpl) CRinfo).getHost(),
                            ((TmaxConnectionRequestInfoImpl) CRinfo)
                                    .getHost_port().intValue(), mcf.getBackup(),
                            backup_port, connectTimeout);
                } else {
                    inCon = new WebtInnerConnection(connId, mcf.getHost(),
                            host_port, mcf.getBackup(), backup_port,
                            connectTimeout);
                }
            }
            
            inCon.setMakeJCA(true);
            
            // Header Type 설정
            if( mcf.getHeaderType() != null )
                inCon.setHeaderType(mcf.getHeaderType());
            
            // 인증 및 암호화 정책을 가져오는 방식 설정
            inCon.setSecurityInformation(mcf.getEncryption().booleanValue(),
            		mcf.getUserName(), mcf.getUserPasswd(),
            		mcf.getDomainName(), mcf.getDomainPsswd());
            
            // TOBE 접속!!
            inCon.connect();

            // 블로킹 및 트랜잭션 타임아웃
            if (mcf.getTpTimeout() != null) {
            	// Applied only after connect; when the setting is null, no timeout is set.
            	inCon.setBlockTimeout(mcf.getTpTimeout().intValue());
            }
            if (mcf.getTxTimeout() != null) {
            	inCon.setTxtimeout(mcf.getTxTimeout().intValue());
            }
            
            // Copied even when null.
            inCon.setXidMapperPath(mcf.getXidMapperPath());
            inCon.setXidMapperFile(mcf.getXidMapperFile());
        }
        // Wraps the inner connection only after it is connected and fully configured.
        webtCon = new WebtConnection(inCon);

        eventListeners = new LinkedList();
    }
    
    private void setLogger(ManagedConnectionFactory factory){
        // This is the factory's own Journal object, so a writer set through setLogWriter here also
        // changes output for the factory and for other connections that share it.
        logger = ((TmaxManagedConnectionFactoryImpl) factory).getLogger() ;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.resource.spi.ManagedConnection#addConnectionEventListener(javax
     * .resource.spi.ConnectionEventListener)
     */
    public void addConnectionEventListener(
            ConnectionEventListener connectionEventListener) {
        if (logger.isLoggable(-2147483647))
            logger.log("add Connection EventListener");
        // contains uses equals, so a listener registered twice is kept only once.
        if (!eventListeners.contains(connectionEventListener)) {
            eventListeners.add(connectionEventListener);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.resource.spi.ManagedConnection#associateConnection(java.lang.Object
     * )
     */
    public void associateConnection(Object handle) throws ResourceException {

    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.resource.spi.ManagedConnection#cleanup()
     */
    public void cleanup() throws ResourceException {

    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.resource.spi.ManagedConnection#destroy()
     */
    public void destroy() throws ResourceException {
        // Only the inner connection is destroyed; registered listeners stay in the list.
        if (inCon != null)
            inCon.destroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.resource.spi.ManagedConnection#getConnection(javax.security.auth
     * .Subject, javax.resource.spi.ConnectionRequestInfo)
     */
    public Object getConnection(Subject subject, ConnectionRequestInfo cxReqInfo)
            throws ResourceException {
        if (logger.isLoggable(-2147483647)) {
            logger.log("ManagedConnectionImpl.getConnection");
        }
        // Each call returns a new handle bound to this managed connection; the subject and request
        // info are ignored.
        return new TmaxConnectionImpl(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.resource.spi.ManagedConnection#getLocalTransaction()
     */
    public LocalTransaction getLocalTransaction() throws ResourceException {
        // Each call creates a new WebtTransaction over the shared webtCon, so two LocalTransaction
        // objects from one connection act on the same wrapper.
        return new TmaxSpiLocalTransactionImpl(new WebtTransaction(webtCon));
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.resource.spi.ManagedConnection#getLogWriter()
     */
    public PrintWriter getLogWriter() throws ResourceException {
        return logger.getLogWriter();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.resource.spi.ManagedConnection#getMetaData()
     */
    public ManagedConnectionMetaData getMetaData() throws ResourceException {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.resource.spi.ManagedConnection#getXAResource()
     */
    public XAResource getXAResource() throws ResourceException {
        if (logger.isLoggable(-2147483647))
            logger.log("getXAResource called");
        try {
            // An XAException from the inner connection is rethrown as a ResourceException with the
            // cause kept.
            return inCon.getXAResource();
        } catch (XAException e) {
            throw new ResourceException(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.resource.spi.ManagedConnection#removeConnectionEventListener(javax
     * .resource.spi.ConnectionEventListener)
     */
    public void removeConnectionEventListener(
            ConnectionEventListener connectionEventListener) {
        if (logger.isLoggable(-2147483647))
            logger.log("remove connection event listener");
        // remove returns false for a listener that was never added, and that case is only logged.
        if (!eventListeners.remove(connectionEventListener)) {
            if (logger.isLoggable(-2147483647))
                logger.log(connectionEventListener
                        + " is not a registered ConnectionEventListener to "
                        + this);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.resource.spi.ManagedConnection#setLogWriter(java.io.PrintWriter)
     */
    public void setLogWriter(PrintWriter loggerParent) throws ResourceException {
        // Changes the writer of the Journal shared with the factory.
        logger.setLogWriter(loggerParent);
    }

    /**
     * 내부 커넥션에 대한 객체를 얻어간다.
     */
    public WebtInnerConnection getInnerConnection() {
        return inCon;
    }
    
	public WebtConnection getWebtInnerConnection() {
		return webtCon;
	}

    /**
     * 등록된 리스너들에게 커넥션 종료 이벤트를 알린다.
     * 
     * @param connectionHandle
     */
    public void externalClose(Connection connectionHandle) {
        if (logger.isLoggable(-2147483647))
            logger.dev("ManagedConnectionImpl.externalClose");
        // The event's source is this managed connection and its handle is the one being closed, so
        // listeners can tell which handle ended.
        ConnectionEvent evt = new ConnectionEvent(this,
                ConnectionEvent.CONNECTION_CLOSED);
        evt.setConnectionHandle(connectionHandle);
        // Loops over a copy so that a listener may remove itself during connectionClosed without a
        // ConcurrentModificationException from the LinkedList iterator.
        List tempList = new ArrayList(eventListeners);
        Iterator iter = tempList.iterator();
        while (iter.hasNext()) {
            ConnectionEventListener listener = (ConnectionEventListener) iter
                    .next();
            listener.connectionClosed(evt);
            if (logger.isLoggable(-2147483647))
                logger.dev("close connection");
        }
    }
}
