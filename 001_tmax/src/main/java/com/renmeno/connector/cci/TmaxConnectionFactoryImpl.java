/*
 * Application connections come from a ConnectionManager, which allocates each one from the managed
 * connection factory held here. When the container passes no manager, an inline one builds a new
 * managed connection for every request and returns its handle, with no pooling. Record factories
 * and adapter metadata are refused, and the JNDI Reference is only stored and returned.
 */
package com.renmeno.connector.cci;

import com.renmeno.connector.spi.TmaxManagedConnectionFactoryImpl;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * The connection factory an application looks up. Connections come from the container's
 * ConnectionManager; without one (non-managed use) each call opens a new managed connection.
 */
public class TmaxConnectionFactoryImpl implements ConnectionFactory {
    private ConnectionManager cm;
    private TmaxManagedConnectionFactoryImpl mcf;
    private Reference reference;

    public TmaxConnectionFactoryImpl(ConnectionManager cm, TmaxManagedConnectionFactoryImpl mcf) {
        this.mcf = mcf;
        // The fallback manager passes a null Subject and the request info unchanged, first to
        // createManagedConnection and then to getConnection on the result.
        this.cm = cm != null ? cm : new ConnectionManager() {
            public Object allocateConnection(ManagedConnectionFactory f, ConnectionRequestInfo cri)
                    throws ResourceException {
                return f.createManagedConnection(null, cri).getConnection(null, cri);
            }
        };
    }

    public Connection getConnection() throws ResourceException {
        // Request info is always null, so every allocation asks for the same kind of connection.
        // The cast expects the manager to return a CCI Connection.
        return (Connection) cm.allocateConnection(mcf, null);
    }

    /**
     * The spec is ignored, so any ConnectionSpec, including null, gives the same result as the
     * no-argument form.
     */
    public Connection getConnection(ConnectionSpec spec) throws ResourceException {
        return getConnection();
    }

    public RecordFactory getRecordFactory() throws ResourceException {
        throw new NotSupportedException("RecordFactory");
    }

    public ResourceAdapterMetaData getMetaData() throws ResourceException {
        throw new NotSupportedException("ResourceAdapterMetaData");
    }

    public void setReference(Reference reference) {
        this.reference = reference;
    }

    public Reference getReference() {
        return reference;
    }
}
