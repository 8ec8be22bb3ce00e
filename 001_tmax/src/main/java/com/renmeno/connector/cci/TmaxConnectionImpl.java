/*
 * Wraps one managed connection for application code. The Webt connection is fetched from the
 * managed connection on every call, and close hands this handle to externalClose. Interactions,
 * local transactions, metadata and result set info all throw NotSupportedException.
 */
package com.renmeno.connector.cci;

import com.renmeno.connector.spi.TmaxManagedConnectionImpl;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

import tmax.webt.WebtConnection;

/**
 * Application handle over a managed connection: getWebtConnection() gives the connection to call
 * services with; close() tells the container it is free again.
 */
public class TmaxConnectionImpl implements Connection {
    private TmaxManagedConnectionImpl mc;

    public TmaxConnectionImpl(TmaxManagedConnectionImpl mc) {
        this.mc = mc;
    }

    public WebtConnection getWebtConnection() {
        // Nothing is cached or checked here, so the caller gets whatever inner connection the
        // managed connection holds at call time, even after close.
        return mc.getWebtInnerConnection();
    }

    public void close() throws ResourceException {
        mc.externalClose(this);
    }

    public Interaction createInteraction() throws ResourceException {
        throw new NotSupportedException("Interaction");
    }

    public LocalTransaction getLocalTransaction() throws ResourceException {
        throw new NotSupportedException("LocalTransaction");
    }

    public ConnectionMetaData getMetaData() throws ResourceException {
        throw new NotSupportedException("ConnectionMetaData");
    }

    public ResultSetInfo getResultSetInfo() throws ResourceException {
        throw new NotSupportedException("ResultSetInfo");
    }
}
