/*
 * Adapts a WebtTransaction to the JCA LocalTransaction contract, forwarding begin, commit and
 * rollback unchanged; TmaxManagedConnectionImpl builds one for each getLocalTransaction call, over
 * its shared connection wrapper.
 */
package com.renmeno.connector.spi;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;

import tmax.webt.WebtTransaction;

/**
 * LocalTransaction
 * 
 */
public class TmaxSpiLocalTransactionImpl implements LocalTransaction {
    /**
     * Set once in the constructor; if the argument is null, the first begin, commit or rollback
     * fails with a NullPointerException.
     */
    private WebtTransaction tran;

    /**
     * Constructor.
     * 
     * @param transaction
     *            Webt transactions
     */
    public TmaxSpiLocalTransactionImpl(WebtTransaction transaction) {
        tran = transaction;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.resource.spi.LocalTransaction#begin()
     */
    public void begin() throws ResourceException {
        tran.begin();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.resource.spi.LocalTransaction#commit()
     */
    public void commit() throws ResourceException {
        tran.commit();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.resource.spi.LocalTransaction#rollback()
     */
    public void rollback() throws ResourceException {
        tran.rollback();
    }
}
