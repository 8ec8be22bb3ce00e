/*
 * Runs as a thread that accepts inbound TCP connections from remote Tuxedo domains. For each
 * connection it reads the first buffer to learn which domain is calling, then hands the socket and
 * that buffer to the matching TuxedoRemoteDomain through reserveAcceptedSocket. Connections from
 * unknown domains are closed. The accept loop runs until the thread's interrupt flag is set.
 */
package tmax.jtc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

import tmax.common.util.logging.Journal;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxInputStream;

public class TuxedoLocalListener extends Thread {

	private String ip;
	private int portno;
	private Journal logger;
	private int logging = 0;
    private int loggingStart = 0;
    private int loggingEnd = Integer.MAX_VALUE;
	
	public TuxedoLocalListener(String ip, int portno, Journal logger, int logging, int loggingStart, int loggingEnd ) {
		this.ip = ip;
		this.portno = portno;
		this.logger = logger;
        this.logging = logging;
        this.loggingStart = loggingStart;
        this.loggingEnd = loggingEnd;
	}
	
	public void run() {
		Socket accept_soc;
		ServerSocket ss;
		logger.info("start local listen");
		
		// If the unbound server socket cannot be created, the thread logs the error and ends.
		try {
			ss = new ServerSocket();
		} 
		catch (IOException ex){
			logger.info("fail create server socket", ex);
			return;
		}

		SocketAddress endpoint = null;
		// ip must not be null. An empty string binds the wildcard address on every local
		// interface.
		if(ip.equals("")) {
			endpoint = new InetSocketAddress(portno);
		}
		else {
			endpoint = new InetSocketAddress(ip, portno);
		}
		
		try {
			// A bind failure, such as a port already in use, closes the socket and ends the
			// thread.
			ss.bind(endpoint);
		} 
		catch (IOException ex){
			logger.info("fail create server socket", ex);
			try{
				ss.close();
			}catch(IOException ex2){}
			return;
		}
		

		// The interrupt flag is checked only after a connection has been handled.
		do {
			
			accept_soc = null;
			
			TuxInputStream tmax_is = null;
			try {
				logger.info("start local accept");
				accept_soc = ss.accept();
				// The 5000 ms read timeout stops a peer that connects but never sends from
				// stalling the loop. The timeout surfaces as an IOException, and the catch below
				// closes the socket.
				accept_soc.setSoTimeout(5000);
				logger.info("return local accept "+accept_soc);
				tmax_is = 
					new TuxInputStream(TuxedoManager.getManager().getLocalDomainName(), accept_soc.getInputStream(), logging, loggingStart, loggingEnd);
				
				logger.info("start local read ");
	            TuxBuffer rcvBuffer = tmax_is.read();
	            // A null from read means no usable first message arrived.
	            if ( rcvBuffer == null ) {
	                logger.info("fail create accept socket");
	                accept_soc.close();
	                continue;
	            }	            
	            // The domain name in the first message's header picks the target. getDomain checks
	            // cluster names before plain domain names, and returns null for names in neither.
	            String remoteDomainName = rcvBuffer.getHeader().getDomain();
				TuxedoRemoteDomain target = 
					TuxedoManager.getManager().getDomain(remoteDomainName); 
				
				if (target == null) {
					logger.info("securty error. not permitted remote domain = "+remoteDomainName);
					accept_soc.close();
					continue;
				}
				else {
					logger.info("try accept " + remoteDomainName);
					// The socket now belongs to the remote domain, so this loop does not close it.
					target.reserveAcceptedSocket(accept_soc, rcvBuffer);
				}
			} 
			catch (IOException ex) {
		        logger.info("fail create accept socket", ex);
				if(accept_soc!= null){
					try{
						accept_soc.close();
					}catch(IOException ex2){}
				}
			}
		}
		while(!Thread.currentThread().isInterrupted());

		try{
			ss.close();
		}catch(IOException ex2){}
			
        logger.info("end local listen");		
	}

}
