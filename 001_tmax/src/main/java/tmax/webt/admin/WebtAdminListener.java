/*
 * Runs a loopback admin server on its own thread. run binds a non-blocking ServerSocketChannel,
 * and startListen drives a Selector that accepts clients and reads one WebtBuffer each time a
 * client channel is readable. Each received buffer is deserialized into a WebtAdminCommand and
 * dispatched by its command code to a WebtProperties call. The client is answered with a string
 * buffer holding "success" or the error message. The connection ID and logger set in the
 * constructor are shared by every handler for message text and logging, and a WebtConfigException
 * from setup or from the select loop ends the thread.
 */
package tmax.webt.admin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Properties;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtConfigException;
import tmax.webt.WebtIOException;
import tmax.webt.io.WebtInputStream;
import tmax.webt.io.WebtLogger;
import tmax.webt.io.WebtStringBuffer;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtProperties;

public class WebtAdminListener extends Thread
{
	private int port;
	private WebtConnectionID connID;
	private Journal logger;
	
	
	public WebtAdminListener(int port)
	{
		this.port = port;
		connID = new WebtConnectionID();
		logger = WebtLogger.getDefaultLogger();
	}
	
	public void run()
	{
		ServerSocketChannel sc = null;
		try {
			sc = createServerSocket();
			startListen(sc);
		} catch(WebtConfigException e) {
			logger.info(e.getMessage());
			logger.info(e.toString());
			// sc is null when createServerSocket itself failed; otherwise it is closed here so the
			// port is released.
			if (sc != null) {
				try {
					sc.close();
				} catch(IOException ce) {
				}
			}
		}
	}
	
	private void startListen(ServerSocketChannel sc)
	{
		Selector	selector	= null;
		SelectionKey	key	= null;

		try {
			selector = Selector.open();
		} catch(IOException e) {
			throw new WebtConfigException(MessageUtil.getText(connID, 6101), e); 
		}
		try {
			sc.register(selector, SelectionKey.OP_ACCEPT);
		} catch(ClosedChannelException e) {
			throw new WebtConfigException(MessageUtil.getText(connID, 6101), e);
		}

		// No break leaves this loop; a select failure closes the selector and throws to run.
		while(true) {
			int n = 0;

			try {
				logger.debug(MessageUtil.getText(connID, 6102));
				n = selector.select();
			} catch(IOException e) {
				try {
					selector.close();
				} catch(IOException ce) {
				}
				throw new WebtConfigException(MessageUtil.getText(connID, 6103), e);
			}

			if(n <= 0) continue;

			logger.dev("selected > " + n);
			Iterator it = selector.selectedKeys().iterator();
			while(it.hasNext()) {
				key = (SelectionKey)it.next();
				// Client channels are registered only for OP_READ and the server channel only for
				// OP_ACCEPT, so each key matches one branch.
				if(key.isReadable()) {
					read(key);
					
				}
				else if(key.isAcceptable()) {
					accept(key, selector);
				}
				// The selector never clears its selected set, so without this removal later
				// iterations would handle the same key again.
				it.remove();
			}
		}
	}
	
	private void read(SelectionKey key)
	{
		WebtBuffer	rcvBuf		= null;
		WebtBuffer	resultBuf	= null;
		SocketChannel	sc		= (SocketChannel) key.channel();
		
		rcvBuf = readBuffer(sc);
		// A null buffer means readBuffer has already closed the channel after a read error.
		if (rcvBuf == null) {
			return;
		}

		try {
			resultBuf = processCommand(rcvBuf);
		} catch(WebtConfigException e) {
			logger.info(MessageUtil.getText(connID, 6106, e.getMessage()));
			resultBuf = new WebtStringBuffer();
			resultBuf.setString(e.getMessage());
		}

		// processCommand returns null only when the command bytes could not be deserialized, and
		// then the client gets no reply.
		if (resultBuf == null) {
			connCloseFroce(sc);
			return;
		}
		sndToWebtAdmin(resultBuf, sc);
	}
	
	private WebtBuffer readBuffer(SocketChannel sc)
	{
		WebtInputStream input = new WebtInputStream(connID, sc);
		WebtBuffer rcvBuf = null;
		try {
			// The wait limit passed is DEFAULT_TP_TIMEOUT * 1000; any WebtException closes the
			// channel and yields null.
			rcvBuf = input.readBuffer(WebtProperties.DEFAULT_TP_TIMEOUT * 1000);	
		} catch(tmax.webt.WebtException e){			
			logger.info(MessageUtil.getText(connID, 6104, e.getMessage()));
			connCloseFroce(sc);	
			return null;
		}
		return rcvBuf;
	}
	
	private void connCloseFroce(SocketChannel sc)
	{
		try {
			sc.finishConnect();
			sc.close();
		} catch (IOException e) {
			return;
		}
	}
	
	private void sndToWebtAdmin(WebtBuffer sndBuf, SocketChannel sc)
	{
		// The whole reply is serialized into memory first so it can go out as one ByteBuffer; the
		// loop repeats because a non-blocking write may send only part of it.
		ByteArrayOutputStream bao = new ByteArrayOutputStream(1024);
		try {
			sndBuf.serialize(new DataOutputStream(bao));
		} catch(IOException e) {
			logger.info(MessageUtil.getText(connID, 6107, e.getMessage()));
			return;
		}
		ByteBuffer buffer = ByteBuffer.wrap(bao.toByteArray());

		try {
			while (buffer.hasRemaining()) {
				sc.write(buffer);
			}
		} catch(IOException e){
			logger.info(MessageUtil.getText(connID, 6104, e.getMessage()));
			logger.info("write err");
			connCloseFroce(sc);
		}
		buffer.clear();
	}
	
	private WebtBuffer processCommand(WebtBuffer rcvBuf)
	{
		byte[]		cmd	= rcvBuf.getBytes();
		WebtAdminCommand wcommand	= new WebtAdminCommand(9);
		WebtBuffer	result	= null;
		try {
			wcommand.deserialize(cmd);
		} catch (IOException e1) {
			logger.info(MessageUtil.getText(connID, 6105, e1.getMessage()));
			return null;
		}
		result	= processing(wcommand);
		return result;
	}

	/**
	 * Codes 1 to 8 pick the handlers in read/write pairs for group add, group remove, logger and
	 * pool monitor. Any other code takes the default branch and still gets "success", which is
	 * reached only when no handler threw.
	 */
	private WebtBuffer processing(WebtAdminCommand wcommand)
	{
		WebtBuffer result = new WebtStringBuffer();
		switch(wcommand.getCommand()) {
		case 1:
			addgroup_r(wcommand);
			break;
		case 2:
			addgroup_w(wcommand);
			break;
		case 3:
			removeGroup_r(wcommand);
			break;
		case 4:
			removeGroup_w(wcommand);
			break;
		case 5:
			logger_r();
			break;
		case 6:
			logger_w(wcommand);
			break;
		case 7:
			poolMonitor_r();
			break;
		case 8:
			poolMonitor_w(wcommand);
			break;
		default:
			break;
		}
		result.setString("success");
		return result;
	}
	
	private void removeGroup_w(WebtAdminCommand wcommand)
	{
		// The timeout is parsed before the groups are read, so a bad group.timeout fails first;
		// the full property set is forwarded as well.
		long timeout = getTimeout(wcommand.getProperties());
		String groups = wcommand.getProperties().getProperty("groups");
		String[] groupList = splitGroups(groups);
				
		WebtProperties.removeGroup_w(wcommand.getProperties(), timeout, groupList);
	}
	
	private void poolMonitor_w(WebtAdminCommand wcommand)
	{
		WebtProperties.reconfigPoolMonitor_w(wcommand.getProperties());
	}
	
	private void logger_w(WebtAdminCommand wcommand)
	{
		WebtProperties.reconfigLogger_w(wcommand.getProperties());
	}
	
	private void addgroup_w(WebtAdminCommand wcommand)
	{
		long timeout = getTimeout(wcommand.getProperties());
		
		WebtProperties.addGroup_w(wcommand.getProperties(), timeout);
	}
	
	private void removeGroup_r(WebtAdminCommand wcommand)
	{
		String groups = wcommand.getProperties().getProperty("groups");
		String[] groupList = splitGroups(groups);
				
		long timeout = getTimeout(wcommand.getProperties());
		
		WebtProperties.removeGroup(groupList, timeout);
	}
	
	/**
	 * A missing group.timeout reaches parseLong as null, which also throws NumberFormatException,
	 * so both cases become a WebtConfigException such as "invalid group.timeout: null".
	 */
	private long getTimeout(Properties properties)
	{
		String sTimeout =  properties.getProperty("group.timeout");
		try {
			return Long.parseLong(sTimeout);
		} catch(NumberFormatException e) {
			throw new WebtConfigException("invalid group.timeout: " + sTimeout, e);
		}
	}
	
	private void poolMonitor_r()
	{
		WebtProperties.reconfigPoolMonitor();
	}
	
	private void logger_r()
	{
		WebtProperties.reconfigLogger();
	}
		
	private void addgroup_r(WebtAdminCommand wcommand)
	{
		String groups = wcommand.getProperties().getProperty("groups");
		String[] groupList = splitGroups(groups);
		
		long timeout = getTimeout(wcommand.getProperties());
			
		WebtProperties.addGroup(groupList, timeout);
	}
		
	/**
	 * Null or blank input gives null. Splitting is on a single space, so runs of spaces leave
	 * empty entries: "  g1  g2 " trims to "g1  g2" and splits to ["g1", "", "g2"].
	 */
	private String[] splitGroups(String groups)
	{
		String[] groupList = null;
		if (groups == null) {
			return null;
		}
		groups = groups.trim();
		if(!groups.equals("")) {
			groupList = groups.split(" ");
			for(int i = 0; i<groupList.length ; i++) {
				groupList[i] = groupList[i].trim();
			}			
		} else { //groups.equals(""), groups.length=0
			return null;
		}
		
		return groupList;
	}
	
	/**
	 * The server channel is non-blocking, so accept may return null. Returns 0 once the client is
	 * registered and -1 otherwise; startListen does not use the value.
	 */
	private int accept(SelectionKey key, Selector selector)
	{
		ServerSocketChannel	server	= (ServerSocketChannel) key.channel();	
		
		try {	
			SocketChannel sc = server.accept();
			if (sc == null) {
				// no pending connection: nothing to close
				logger.info(MessageUtil.getText(connID, 6109));
				return -1;
			}
			// A channel must be non-blocking before it can be registered with a selector.
			sc.configureBlocking(false);
			sc.register(selector, SelectionKey.OP_READ);
			logger.info(MessageUtil.getText(connID, 6110, sc));
		} catch(ClosedChannelException e){
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;	
	}
	
	private ServerSocketChannel createServerSocket()
	{
		ServerSocketChannel sc = null;

		try {
			sc = ServerSocketChannel.open();
			ServerSocket socket = sc.socket();
			// WebtAdmin connects to 127.0.0.1 only; the listener takes no other host.
			SocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
			socket.bind(addr);	
			// Non-blocking mode is needed before startListen registers this channel. A bind
			// failure, such as the port already being in use, becomes a WebtConfigException and
			// ends run.
			sc.configureBlocking(false);	
			
		} catch(IOException e) {
			throw new WebtConfigException(
					MessageUtil.getText(connID, 6108, e.getMessage()));
		}	
		return sc;
	}
	
	/**
	 * Constructs WebtProperties before the listener thread is started on port 6735.
	 */
	public static void main(String[] args)
	{
		new WebtProperties();

		WebtAdminListener listener = new WebtAdminListener(6735);		
		listener.start();
	}
	
}
