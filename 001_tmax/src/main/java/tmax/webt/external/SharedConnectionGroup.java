/*
 * Pools managed connections for one named group and hands out connection handles. When a JTA
 * transaction is current, each XA-capable connection's resource is enlisted in it.
 * returnConnectionHandle then attaches one of two event listeners: a default one, or an XA
 * listener paired with a Synchronization that puts the connection back after the transaction
 * completes. The inner ConnectionPool overrides the base pool's get, put, create, prepare, pooling
 * and destroy hooks to update statistic holders. initializePool must create those holders before
 * the pool runs, and registerMBean publishes them. With autoclose on, connections are added to the
 * server resource registry in prepareConnection and removed in preparePooling and
 * destroyConnection.
 */
package tmax.webt.external;

import javax.management.InstanceAlreadyExistsException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

import jeus.management.j2ee.servlet.WebtConnectionGroupMo;
import jeus.management.j2ee.statistics.BoundedRangeStatisticHolder;
import jeus.management.j2ee.statistics.CountStatisticHolder;
import jeus.management.j2ee.statistics.RangeStatisticHolder;
import jeus.management.j2ee.statistics.TimeStatisticHolder;
import jeus.management.j2ee.webt.WebtSharedResourceMBean;
import jeus.server.ResourceRegistry;
import jeus.transaction.TxHelper;
import jeus.util.trace.ManagedResource;

import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionEventListener;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.WebtXAProtocolFailover;
import tmax.webt.io.AbstractSharedConnectionGroup;
import tmax.webt.io.WebtConnectionPoolInfo;
import tmax.webt.jeus.WebtXADataSource;
import tmax.webt.util.ManagedConnectionPool;
import tmax.webt.util.MessageUtil;

public class SharedConnectionGroup extends AbstractSharedConnectionGroup {
    /**
     * Set only by registerMBean; stays null when the group has no MBean server info or MBean
     * creation fails.
     */
    private WebtSharedResourceMBean   webtMBean;

    private TimeStatisticHolder       waitTime;

    private TimeStatisticHolder       useTime;

    private CountStatisticHolder      createCount;

    private CountStatisticHolder      closeCount;

    /**
     * Raised on each creation and each pooling, lowered on each successful get;
     * getConnectionPoolInfo overwrites it with available().
     */
    private BoundedRangeStatisticHolder   freePoolSize;

    /**
     * Raised on each creation, lowered on each destroy; getConnectionPoolInfo overwrites it with
     * size().
     */
    private BoundedRangeStatisticHolder   poolSize;

    /**
     * Counts threads currently inside ConnectionPool.getConnection, including those that get a
     * connection at once.
     */
    private RangeStatisticHolder      waitingThreadCount;

    private boolean                   autoclose;

    /**
     * The ConnectionPool hooks dereference the statistic holders, so initializePool must run
     * before this pool creates or hands out any connection.
     */
    public SharedConnectionGroup(String groupname, WebtXADataSource datasource) {
        super(groupname, datasource);
        pool = new ConnectionPool();
    }

    /**
     * The holders are built before super.initializePool, so any connection the base class creates
     * during that call finds them already set.
     */
    public void initializePool(int min, int max, int rate, long idletime, boolean provision,
            boolean autoclose, int connectionTimeout) {
        waitTime = new TimeStatisticHolder(WebtPoolReference.WAITING_TIME, "millisecond",
                "the time spent waiting for a connection to be available");
        useTime = new TimeStatisticHolder(WebtPoolReference.USING_TIME, "millisecond",
                "the time spent using a connection");
        closeCount = new CountStatisticHolder(WebtPoolReference.CLOSE_COUNT, "connection",
            "the number of connections closed");
        createCount = new CountStatisticHolder(WebtPoolReference.CREATE_COUNT, "connection",
            "the number of connections created");
        // For the idle count the last two arguments are max and 0; for the total they are max and
        // min.
        freePoolSize = new BoundedRangeStatisticHolder(WebtPoolReference.IDLE_CONNECTIONS,
                "connection",
            "the number of free connections in the pool", max,
                0);
        poolSize = new BoundedRangeStatisticHolder(WebtPoolReference.TOTAL_CONNECTIONS, "connection",
            "the size of the connection pool", max,
                min);
        waitingThreadCount = new RangeStatisticHolder(WebtPoolReference.WAITING_THREADS, "thread",
                "the number of threads waiting for a connection");
        this.autoclose = autoclose;
        // connectionTimeout is multiplied by 1000 before it reaches the base class, e.g. 5 becomes
        // 5000.
        super.initializePool(min, max, rate, idletime, provision, connectionTimeout * 1000);
    }

    /**
     * Returns silently when no MBean server info exists for the group. Any failure, including a
     * name already registered, is only logged at level 700, so the group keeps working without
     * published statistics. A failure partway through can leave some holders unset on the MBean.
     */
    public void registerMBean() {
        WebtMBeanServerInfo mbeanServerInfo = WebtMBeanServer.getMBeanServerInfo(groupName,
                "WebtConnectionGroup");
        if (mbeanServerInfo == null) {
            return;
        }

        try {
            webtMBean = (WebtSharedResourceMBean) WebtConnectionGroupMo.createMBean(groupName,
                mbeanServerInfo, this);
            webtMBean.setStatistic(waitTime);
            webtMBean.setStatistic(useTime);
            webtMBean.setStatistic(closeCount);
            webtMBean.setStatistic(createCount);
            webtMBean.setStatistic(waitingThreadCount);
            webtMBean.setStatistic(poolSize);
            webtMBean.setStatistic(freePoolSize);
        } catch (InstanceAlreadyExistsException e) {
            if (logger.isLoggable(700)) {
                logger.log(MessageUtil.getText(groupName2, 8100, groupName), e);
            }
        } catch (Throwable t) {
            if (logger.isLoggable(700)) {
                logger.log(MessageUtil.getText(groupName2, 8101, groupName), t);
            }
        }
    }

    /**
     * Steps run in order: enlist, register the synchronization, set the listener, then build the
     * handle. If any step throws, the managed connection is removed from the pool and the error is
     * wrapped in WebtExternalResourceException, so that connection is not handed out again.
     */
    protected WebtConnection returnConnectionHandle(WebtManagedConnection xacon)
            throws WebtException {
        try {
            // wrapped is null when the connection lacks XA support, no transaction is current, or
            // the XA resource is null; the default listener is then used and no synchronization is
            // registered.
            XAResource wrapped = xacon.isSupportXA() ? enlistXAResource(xacon.getXAResource())
                    : null;

            WebtConnectionEventListener listener = null;
            if (wrapped == null) {
                listener = new DefaultWebtConnectionEventListener();
            } else {
                // The XA listener keeps this synchronization so that connectionErrorOccurred can
                // mark it removed, and afterCompletion then skips pooling a connection already
                // removed.
                WebtSynchronization synchronization = new WebtSynchronization(xacon);
                registerSynchronization(synchronization);

                WebtXAConnectionEventListener xaListener = new WebtXAConnectionEventListener(wrapped);
                xaListener.synchronization = synchronization;
                listener = xaListener;
            }

            xacon.setEventListener(listener);

            if (logger.isLoggable(500)) {
                logger.debug(MessageUtil.getText(groupName2, 2104, xacon, Thread.currentThread()));
            }

            return datasource.getConnection(xacon);
        } catch (Throwable t) {
            pool.removeConnection(xacon);
            throw new WebtExternalResourceException(MessageUtil.getText(groupName2, 8102, xacon), t);
        }
    }

    /**
     * Returns the resource only after enlisting it; null tells the caller to take the
     * non-transactional path.
     */
    private XAResource enlistXAResource(XAResource xaRsc) throws SystemException, RollbackException {
        Transaction tx = getTransaction();
        if (tx == null || xaRsc == null) {
            return null;
        }

        tx.enlistResource(xaRsc);

        if (logger.isLoggable(500) && logger.isLoggable(700)) {
            logger.log(MessageUtil.getText(groupName2, 8103, xaRsc, tx));
        }

        return xaRsc;
    }

    /**
     * Returns null when there is no transaction manager or when the transaction classes are
     * missing (NoClassDefFoundError), so the group also works outside a transactional server.
     */
    private Transaction getTransaction() throws SystemException {
        try {
            if (TxHelper.getTransactionManager() == null)
                return null;
            return TxHelper.getTransactionManager().getTransaction();
        } catch (NoClassDefFoundError e) {
            if (logger.isLoggable(700)) {
                logger.log(MessageUtil.getText(groupName2, 8109), e);
            }
            return null;
        }
    }

    /**
     * false means nothing was delisted (no current transaction or a null resource); true means
     * delistResource was called.
     */
    private boolean delistXAResource(XAResource xaRsc, int flag) throws SystemException {
        Transaction tx = getTransaction();

        if (tx == null || xaRsc == null) {
            return false;
        }

        tx.delistResource(xaRsc, flag);

        if (logger.isLoggable(500) && logger.isLoggable(700)) {
            logger.log(MessageUtil.getText(groupName2, 8104, xaRsc, tx));
        }

        return true;
    }

    private boolean registerSynchronization(Synchronization synchronization) throws Exception {
        Transaction tx = getTransaction();
        if (tx != null) {
            tx.registerSynchronization(synchronization);
            return true;
        }
        return false;
    }

    /**
     * The three counters come from the holders, cast from long to int. The two size holders are
     * then overwritten from the pool's real available() and size(), replacing their incremental
     * counts.
     */
    public WebtConnectionPoolInfo getConnectionPoolInfo() {
        WebtConnectionPoolInfo info = super.getConnectionPoolInfo();

        info.setWaitingCount((int) waitingThreadCount.getCurrent());
        info.setCreateCount((int) createCount.getCount());
        info.setCloseCount((int) closeCount.getCount());

        freePoolSize.set(available());
        poolSize.set(size());

        return info;
    }

    public boolean getAutoClose() {
        return autoclose;
    }

    /**
     * Used only for enlisted connections. Both callbacks remove the listener before delisting, so
     * the same connection does not report to it again.
     */
    private class WebtXAConnectionEventListener implements WebtXAProtocolFailover {
        private final XAResource wrapped;

        private WebtSynchronization synchronization;

        public WebtXAConnectionEventListener(XAResource wrapped) {
            this.wrapped = wrapped;
        }

        public void execute(Runnable runnable) {
            executor.execute(runnable);
        }

        /**
         * The connection goes straight back to the pool only when delisting did nothing (no
         * current transaction). Otherwise WebtSynchronization returns it after completion. A
         * delist that throws also counts as handled.
         */
        public void connectionClosed(WebtManagedConnection xacon) {
            xacon.removeEventListener();
            if (!delistXAConnection(xacon, XAResource.TMSUCCESS))
                putConnection(xacon);
        }

        /**
         * Delists with TMFAIL and marks the synchronization removed before removing the
         * connection, so afterCompletion will not put a discarded connection back.
         */
        public void connectionErrorOccurred(WebtManagedConnection xacon, WebtIOException ioe) {
            xacon.removeEventListener();
            delistXAConnection(xacon, XAResource.TMFAIL);
            if (synchronization != null) {
                synchronization.removed = true;
            }
            removeConnection(xacon);
        }

        /**
         * Answers an XA protocol failure with another managed connection from this group.
         */
        public WebtManagedConnection xaProtocolFailed() throws WebtException {
            return getManagedConnection();
        }

        /**
         * Returns true when the delist throws, so callers treat a failed delist the same as a done
         * one.
         */
        private boolean delistXAConnection(WebtManagedConnection xacon, int result) {
            try {
                return delistXAResource(wrapped, result);
            } catch (Throwable t) {
                if (logger.isLoggable(700)) {
                    logger.log(MessageUtil.getText(groupName2, 8103, xacon), t);
                }
            }
            return true;
        }
    }

    /**
     * Registered only for connections enlisted in a transaction. It returns the connection
     * whatever the completion status is, unless the connection was removed after an error.
     */
    private class WebtSynchronization implements Synchronization {
        private WebtManagedConnection xacon;

        /**
         * volatile so a write from connectionErrorOccurred is seen by whichever thread runs
         * afterCompletion.
         */
        private volatile boolean removed;

        private WebtSynchronization(WebtManagedConnection xacon) {
            this.xacon = xacon;
        }

        /**
         * status is ignored; commit and rollback both return the connection.
         */
        public void afterCompletion(int status) {
            if (!removed) {
                putConnection(xacon);
            }
        }

        public void beforeCompletion() {
        }
    }

    private class ConnectionPool extends ManagedConnectionPool {

        public ConnectionPool() {
            super(groupName);
        }

        /**
         * The waiting count drops and wait time is recorded in finally, so a failed or timed-out
         * get is still measured; e.g. a 120 ms wait adds 120 to waitTime. freePoolSize drops only
         * on success.
         */
        public WebtManagedConnection getConnection(long timeout) throws WebtException {
            waitingThreadCount.increase();
            long prev = System.currentTimeMillis();
            try {
                WebtManagedConnection connection = super.getConnection(timeout);
                freePoolSize.decrease();
                return connection;
            } finally {
                waitingThreadCount.decrease();
                waitTime.addData(System.currentTimeMillis() - prev);
            }
        }

        /**
         * Use time is now minus the start time stamped in prepareConnection; e.g. stamped at 1000
         * and put at 1350, it adds 350 ms.
         */
        public void putConnection(WebtManagedConnection xacon) {
            useTime.addData(System.currentTimeMillis() - xacon.getStartTime());
            super.putConnection(xacon);
        }

        /**
         * A new connection counts as created, idle and total; a successful getConnection later
         * lowers the idle count again.
         */
        protected WebtManagedConnection createConnection(long timeout) throws WebtException {
            WebtManagedConnection connection = createManagedConnection(timeout);
            createCount.increase();
            freePoolSize.increase();
            poolSize.increase();
            return connection;
        }

        protected WebtManagedConnection createConnection() throws WebtException {
            WebtManagedConnection connection = createManagedConnection();
            createCount.increase();
            freePoolSize.increase();
            poolSize.increase();
            return connection;
        }

        /**
         * The start time set here is what putConnection subtracts to measure use time.
         */
        protected WebtManagedConnection prepareConnection(WebtManagedConnection xacon) {
            if (autoclose) {
                addResourceForAutoClose(xacon);
            }

            if (logger.isLoggable(500)) {
                logger.debug(MessageUtil.getText(groupName2, 2113, xacon));
            }

            xacon.setStartTime(System.currentTimeMillis());
            return xacon;
        }

        /**
         * A NoClassDefFoundError from the registry is logged and ignored, so the connection is
         * still handed out without autoclose.
         */
        private void addResourceForAutoClose(WebtManagedConnection xacon) {
            try {
                ResourceRegistry.addResource(new WebtManagedResource(xacon));
            } catch (NoClassDefFoundError e) {
                if (logger.isLoggable(700)) {
                    logger.log(MessageUtil.getText(groupName2, 8110), e);
                }
            }
        }

        /**
         * Raising freePoolSize here balances the decrease made on each successful getConnection.
         */
        protected WebtManagedConnection preparePooling(WebtManagedConnection xacon) {
            if (autoclose) {
                removeResourceForAutoClose(xacon);
            }

            if (logger.isLoggable(500)) {
                logger.debug(MessageUtil.getText(groupName2, 2114, xacon));
            }
            freePoolSize.increase();
            return xacon;
        }

        private void removeResourceForAutoClose(WebtManagedConnection xacon) {
            try {
                ResourceRegistry.removeResource(new WebtManagedResource(xacon));
            } catch (NoClassDefFoundError e) {
                if (logger.isLoggable(700)) {
                    logger.log(MessageUtil.getText(groupName2, 8110), e);
                }
            }
        }

        /**
         * closeCount and poolSize are updated before destroy(); freePoolSize is not changed here.
         */
        protected WebtManagedConnection destroyConnection(WebtManagedConnection xacon) {
            if (autoclose) {
                removeResourceForAutoClose(xacon);
            }

            if (logger.isLoggable(-2147483647)) {
                logger.dev(MessageUtil.getText(groupName2, 2506, xacon));
            }
            closeCount.increase();
            poolSize.decrease();
            xacon.destroy();
            return xacon;
        }

        /**
         * Counts a connection to the main or backup address the same way as the other create
         * hooks.
         */
        protected WebtManagedConnection createConnectionToMainBackup(boolean isMain)
                throws WebtException {
            WebtManagedConnection incon = createManagedConnectionToMainBackup(isMain);
            if (logger.isLoggable(500)) {
                logger.debug(MessageUtil.getText(groupName2, 2112, incon));
            }
            createCount.increase();
            freePoolSize.increase();
            poolSize.increase();
            return incon;
        }

        /**
         * Wraps a connection for the resource registry; its close() puts the connection back into
         * this group's pool.
         */
        private class WebtManagedResource implements ManagedResource {
            private WebtManagedConnection connection;

            private WebtManagedResource(WebtManagedConnection connection) {
                this.connection = connection;
            }

            public Object getResource() {
                return connection;
            }

            public void close() throws Exception {
                pool.putConnection(connection);
            }

            /**
             * Equality is by connection identity, so the new wrapper built in
             * removeResourceForAutoClose matches the one added in addResourceForAutoClose.
             */
            public boolean equals(Object b) {
                if (b == null) {
                    return false;
                }

                if (!(b instanceof WebtManagedResource)) {
                    return false;
                }

                if (((WebtManagedResource) b).connection == this.connection) {
                    return true;
                }

                return false;
            }

            /**
             * Consistent with equals; a null connection hashes to -1.
             */
            public int hashCode() {
                if (connection == null) {
                    return -1;
                }

                return connection.hashCode();
            }
        }
    }
}
