package tmax.webt.io;

import tmax.webt.WebtConnectionEventListener;
import tmax.webt.WebtIOException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.util.DefaultExecutor;
import tmax.webt.util.Executor;

/**
 * implementation of a connection event listener.
 */
public class WebtDefaultEventListener implements WebtConnectionEventListener {

    /**
     * Each listener instance owns its own executor.
     */
    private Executor executor = new DefaultExecutor();

    public WebtDefaultEventListener() {
    }

    /**
     * runs the given runnable with the executor.
     *
     * @param runnable runnable
     */
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * invoked when connection is closed.
     * only destroy this connection.
     *
     * @param connection a WebtManagedConnection that is closed.
     */
    public void connectionClosed(WebtManagedConnection connection) {
        // Closing and I/O errors end the same way: the connection is destroyed.
        connection.destroy();
    }

    /**
     * invoked when i/o error is occurred on the connection.
     * only destroy this connection.
     *
     * @param connection a WebtManagedConnection that has i/o error
     * @param ioe a WebtIOException
     */
    public void connectionErrorOccurred(WebtManagedConnection connection, WebtIOException ioe) {
        // The exception is not used; only the connection is destroyed.
        connection.destroy();
    }

}
