package tmax.jtmax.engine;

import java.net.ServerSocket;
import java.net.Socket;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;

/**
 *
 * This is a EJB type JTMAX service listener. This class
 *   listens for inbound connections.
 *   WorkManager process the handler operation. for each context have one
 *   Listener. <br/>
 *
 */
public class EJBListener implements Runnable {
    private String contextName;
    private int port;
	private JeusServices services;

	/**
	 * setupWorkManager() must run before startListener(), because run() uses manager.
	 */
	private ServerSocket serverSocket;
	private WorkManager manager;
	private volatile boolean running;
	private Journal logger;

    /**
     * default constructor
     * @param contextName
     * @param services
     */
	public EJBListener(String contextName, int port, JeusServices services) {
        this.contextName = contextName;
		this.services = services;
		this.port = port;
		// one logger per context
		this.logger = WebtLogger.getLogger(contextName);
	}

    /**
     * setup the workmanager for this listener.
     * @param min minimum pool size
     * @param max maximum pool size
     * @throws StartingException
     */
	public void setupWorkManager(int min, int max, long period, long irtPeriod) throws StartingException {
		this.manager = new WorkManager(this.contextName, this.services);
        this.manager.initialize(min, max, period, irtPeriod);
	}

    /**
     * initialize and start listener
     * @throws StartingException
     */
	public void startListener() throws StartingException {
		// The socket is bound before the thread starts, so a port failure reaches the caller as
		// StartingException.
		initListener();
		Thread listener = new Thread(this);
		listener.setName("JTMAX-LISTENER ("+contextName+")");
		// Daemon thread, so the listener does not keep the JVM alive.
		listener.setDaemon(true);
        // Set before start() so the loop in run() is entered.
        running = true;
		listener.start();
	}

	private void initListener() throws StartingException {
		try {
			serverSocket = new ServerSocket(port);
		} catch(Exception e) {
			throw new StartingException("fail to create server socket("+port+")");
		}
	}

    /**
     * listen thread start - loop until shutdown
     */
	public void run() {
        while(running) {
			try {
				if( logger.isLoggable(700) ){ logger.log("listen start ["+port+"]"); }
				Socket socket = serverSocket.accept();

                // shutdown() may have cleared running while accept() was blocked, so a late
                // connection is closed instead of dispatched.
                if(running) {
					if( logger.isLoggable(700) ) { logger.log("accepted .. " + socket.toString());}

					// At the pool maximum the connection is closed, not queued.
					if(manager.getCurrentActiveThreadCnt() < manager.getMaximumCnt()) {
						manager.execute(socket);
					} else {
						socket.close();
						if( logger.isLoggable(700) ) 
							{logger.log("destroy socket " + socket.toString() + " because reached maximum pool size");}
					}
				} else {
                    socket.close();
                }
			} catch(Exception e) {
				// When shutdown() closes the socket, accept() throws with running false, so no
				// rebind is tried.
				if( running ) {
					if( logger.isLoggable(700) ){ logger.log(this + " listener failed by ", e); }
					try { serverSocket.close(); } catch(Exception ignore){}
					// After any other failure, rebind the same port. If that fails, the loop ends
					// and the listener stops for good.
					try{
						initListener();
					} catch(Exception err){
						logger.directLog("fail to create server socket for "+this, err);
						running = false;
					}
				}
			}
		}

		if( logger.isLoggable(700) ){ logger.log("jtmax service context "+this+" is terminated"); }
	}

    /**
     * shutdown and stop processing this listener
     */
	public void shutdown() {
		logger.directLog("shutdown start for jtmax context "+this);
		this.running = false;

		try{
			serverSocket.close();
		} catch(Throwable t) {
			//do nothing
		} finally {
			// After shutdown the listener cannot be restarted without startListener().
			serverSocket = null;
		}

		manager.shutdown();
	}

    /**
     * @return jtmax context name
     */
	public String getContextName() {
		return contextName;
	}

	public int getTotalRequests() {
        return manager.getTotalRequests();
    }

	public WorkManager getWorkManager() {
		return manager;
	}


	public String toString() {
		return "JTMAX[" + contextName +":"+port + "]";
	}
}
