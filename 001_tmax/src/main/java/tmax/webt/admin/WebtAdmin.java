package tmax.webt.admin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Properties;
import java.util.Vector;

import tmax.common.util.logging.Journal;
import tmax.common.util.logging.JournalFactory;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtConfigException;
import tmax.webt.WebtException;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtInputStream;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtJournal;
import tmax.webt.util.WebtProperties;
import tmax.webt.util.WebtPropertiesInit;

/**
 * 이는 WebtAdmin프로그램의 main class이다. 
 * 
 *
 */
public class WebtAdmin {
    /**
     * Port used when no argument is given; the admin always connects to DEFAULT_IP and only the
     * port varies.
     */
    final int DEFAULT_PORT = 6735;
    final String DEFAULT_IP = "127.0.0.1";
    /**
     * Settings for the admin's own log file, passed unchanged to WebtJournalFactory in setLogger.
     */
    public static final String DEFAULT_LOG_LEVEL        = "info";
    public static final String DEFAULT_LOGFILE_NAME     = "webtadmin.log";
    public static final String DEFAULT_DATE_FORMAT        = "MMddyyyy";
    public static final String DEFAULT_LOG_FORMAT        = "[yyyy.MM.dd HH:mm:ss:SSS]";
    public static final int DEFAULT_LOG_BUFFER_SIZE        = 512;
    public static final int DEFAULT_VALID_DAY            = -1;

    /**
     * Set by setLogger at the start of start; the methods that log rely on it having run first.
     */
    private Journal logger;
    /**
     * Passed to WebtInputStream when reading replies and to MessageUtil when building
     * connect-failure log text.
     */
    private WebtConnectionID connID;
    /**
     * One reader over System.in serves the command prompt and every follow-up prompt, so they all
     * take lines in order from the same stream.
     */
    private BufferedReader reader;
    
    /**
     * constructor이다. 
     */
    public WebtAdmin(){
        //프로그램 시작시(WebtAdmin) 설정화일 초기화 상태를 설정한다.
        WebtPropertiesInit.setInit(true);
        reader = new BufferedReader(new InputStreamReader(System.in));
        connID = new WebtConnectionID();
    }
    
    /**
     * 프로그램 main Logic이다. 입력받은 arguments에서  webt와 접속하기 위한 port정보를 얻어낸 후,
     * 접속한다. 
     * 
     * @param args
     */
    private void start(String[] args)
    {
        try{
            setLogger();

            int port = this.getPort(args);
            SocketChannel socket = this.connectToWebt(port);
            this.processCommand(socket, port);
        }catch(WebtConfigException e){
        	// WebtConfigException is unchecked, so one thrown from connecting, sending, receiving
        	// or reading stdin surfaces here, and the program ends after printing its message.
        	printoutln(e.getMessage());
            logger.info(e.getMessage(), e);
        }
    }
    
    private void processCommand(SocketChannel socket, int port){
    	// The prompt shows the port, for example "6735 > ".
    	String preString = port + " > ";
    	String command = null;
    	while(true){
    		printout(preString);
        	command = readLine();
        	
        	// End of input (readLine returns null) leaves the loop just as exit does.
        	if( command == null )return;
        	
        	command = command.trim();
        	// matches with a plain word needs the whole trimmed line to equal it, so "help me"
        	// falls through to command parsing.
        	if( command.matches("help") ){
        		printHelp();
        		continue;
        	}else if( command.matches("exit") ){
        		return;
        	}
        	
        	WebtAdminCommand commandObject = parsingCommand(command);
        	
        	// A null here means the line was rejected or the edit menu was cancelled, so nothing
        	// is sent and the prompt repeats.
        	if( commandObject == null )continue;
        	
        	// Send and receive run strictly in turn on the same socket, one reply per command.
        	processToWebt(commandObject, socket);
    	}
    }
    
    /**
     * Lists the accepted forms; -r and -w select the read and write variants that getCommandIndex
     * maps.
     */
    private void printHelp(){
    	printoutln("# WebtAdmin Help", true);
    	printoutln("");
    	printoutln("read webt.properties file", true);
    	printoutln("* addGroup -r timeout [groupNames]", true);
    	printoutln("* removeGroup -r timeout [groupNames]", true);
    	printoutln("* reconfigPoolMonitor -r ", true);
    	printoutln("* reconfigLogger -r ", true);
    	printoutln("");
    	printoutln("write webt.properties file", true);
    	printoutln("* addGroup -w timeout [groupName] [type]", true);
    	printoutln("* removeGroup -w timeout [groupNames]", true);
    	printoutln("* reconfigPoolMonitor -w ", true);
    	printoutln("* reconfigLogger -w ", true);
    	printoutln("");
    }
    
    /**
     * Prefixes a tab; null prints as a lone tab.
     */
    private void printoutln(String out, boolean tab){
    	if( out == null )out="";
    	out= "\t" + out;
    	
    	printoutln(out);
    }
    
    /**
     * sndMsg must finish its write before readMsg blocks waiting for the answer on the same
     * blocking channel.
     */
    private void processToWebt(WebtAdminCommand commandObject, SocketChannel socket){
    	sndMsg(commandObject, socket);
    	readMsg(socket);
    }
    
    private void readMsg(SocketChannel socket ){
    	WebtBuffer rcvBuf = null;
    	try{
    		// A new WebtInputStream is made for each reply, and readBuffer reads one buffer from
    		// the channel.
    		WebtInputStream input = new WebtInputStream(connID, socket);
        	rcvBuf = input.readBuffer();
    	}catch(WebtException e){
    		// Read failures are rewrapped as WebtConfigException, which ends the session in start.
    		throw new WebtConfigException(1, e);
    	}
    	printoutln("");
    	printoutln("from webt > " + rcvBuf.getString(), true);
    	printoutln("");
    }
    
    private void sndMsg(WebtAdminCommand commandObject, SocketChannel socket) throws WebtConfigException{
    	// The command's own byte form from WebtAdminCommand.serialize becomes the payload of a
    	// carray buffer.
    	WebtCarrayBuffer sndMsg = new WebtCarrayBuffer();
    	try{
    		sndMsg.setBytes(commandObject.serialize());
    	}catch(IOException e){
    		throw new WebtConfigException(3, e);
    	}
    	
    	WebtHeader header = sndMsg.getHeader();
        // The message type is set on the header before the buffer is serialized below.
        header.setMessageType(300);
        
        // The whole message is built in memory first, growing past 1024 bytes if needed, and then
        // wrapped for a single channel write.
        ByteArrayOutputStream bao = new ByteArrayOutputStream(1024);
        try{
        	sndMsg.serialize(new DataOutputStream(bao));
        }catch(IOException e){
    		throw new WebtConfigException(3, e);
    	}
        
        ByteBuffer buffer = ByteBuffer.wrap(bao.toByteArray());
		
		try {
			socket.write(buffer);
		} catch (IOException e) {
			throw new WebtConfigException(2, e);
		}
		buffer.clear();
		logger.dev("write success!!");
    }
    
    private WebtAdminCommand parsingCommand(String command){
    	// Tokens are split on single spaces. The first two pick the command, the third is the
    	// timeout for group commands, and any later tokens are group names or the group type.
    	String []result = command.split(" ");
    	// Every command needs at least a name and a flag, for example "rl -r".
    	if( result.length < 2 ){
    		printoutln("invalid command (need more parameter)> " + command, true);
    		return null;
    	}
    	
    	WebtAdminCommand wcommand = checkArugument(command, result);
    	if( wcommand == null )return null;
    	
    	// user setting properties
    	Properties props = wcommand.getProperties();
    	
    	Vector keys = new Vector();
    	switch(wcommand.getCommand()){
    	// These three carry only the timeout and a space-joined group list, and they return
    	// without the edit menu. For example, "rg -w 30 g1 g2" gives group.timeout=30 and
    	// groups="g1 g2 ", with a trailing space.
    	case WebtAdminCommand.ADDGROUP_R:
    	case WebtAdminCommand.REMOVEGROUP_R:
    	case WebtAdminCommand.REMOVEGROUP_W:
			props.setProperty("group.timeout", result[2]);
    		String groups = "";
    		for( int i = 3; i < result.length ; i++ )
    			groups+=result[i] + " ";
			setProperties(props, keys, "groups", groups);
			return wcommand;
    	// A write-mode add needs a name and a type. Both are prompted for when only the timeout is
    	// given; otherwise they come from the fourth and fifth tokens, with shared used when the
    	// type is absent.
    	case WebtAdminCommand.ADDGROUP_W:
    		props.setProperty("group.timeout", result[2]);
    		String groupName = null;
    		String groupType = null;

    		if( result.length == 3 ){
    			printout("please input group name > ", true );groupName = readLine();
    			if( groupName == null )return null;
    			groupName = groupName.trim();
    			if( groupName.equals("") ){
    				printoutln("input group fail", true);
    				return null;
    			}
    			printout("please input group type (shared[default] or clustered) > ", true );groupType = readLine();
    			if( groupType == null )return null;
    			groupType = groupType.trim();
    			// Any answer but clustered, in any letter case, becomes shared; a clustered answer
    			// is kept as typed.
    			if( !groupType.equalsIgnoreCase("clustered") )groupType="shared";
    		}else if( result.length == 4){
    			groupName = result[3];
				groupType = "shared";
    		}else if( result.length > 4){
    			groupName = result[3];
    			// The type is used as typed. addGroupProperties compares it case-sensitively with
    			// shared, so any other value, such as Shared, gets the cluster keys.
    			groupType = result[4];
    		}
    		
    		addGroupProperties(groupName, groupType, props, keys);
    		// groupName and the .type key are stored directly rather than added to keys, so the
    		// edit menu does not list them.
    		props.setProperty("groupName", groupName);
    		break;
    	// Read variants carry no properties, and the empty set is sent as is.
    	case WebtAdminCommand.LOGGER_R:
    		return wcommand;
    	case WebtAdminCommand.LOGGER_W:
    		addLoggerProperties(props, keys);
    		break;
    	case WebtAdminCommand.POOLMONITORING_R:
    		return wcommand;
    	case WebtAdminCommand.POOLMONITORING_W:
    		addPoolMonitorProperties(props, keys);
    		break;
    	}
    	
    	// userSetProps returns only 0 (send) or 100 (cancel or end of input); 100 drops the
    	// command.
    	int cmd = 100;
    	cmd = userSetProps(props, keys);
    	
    	if( cmd == 100 )return null;
    	
    	return wcommand;
    }
    
    private WebtAdminCommand checkArugument(String command, String[] result){
    	// Tokens are trimmed before matching; parsingCommand has already ensured there are at
    	// least two.
    	for( int i = 0 ; i < result.length ;i ++ )result[i] = result[i].trim();
    	
    	int commandIndex =getCommandIndex(result[0], result[1]);
    	if( commandIndex == WebtAdminCommand.UNKOWN_COMMAND ){
    		printoutln("invalid command (unkown command)> " + command, true);
    		return null;
    	}
    	
    	WebtAdminCommand wcommand = new WebtAdminCommand(commandIndex);
    	
    	switch(wcommand.getCommand()){
    	case WebtAdminCommand.ADDGROUP_R:
    	case WebtAdminCommand.REMOVEGROUP_R:
    	case WebtAdminCommand.ADDGROUP_W:
    	case WebtAdminCommand.REMOVEGROUP_W:
        	// Group commands need a third token, the timeout, which must parse as a long, as in
        	// "ag -r 30". It is only checked here and is sent as the text typed.
        	if( result.length < 3 ){
        		printoutln("invalid command (need more parameter)> " + command, true);
        		return null;
        	}
        	
        	try{
        		Long.parseLong(result[2]);
        	}catch(NumberFormatException e){
        		printoutln("invalid command (timeout parameter is number)> " + command, true);
        		return null;
        	}
    	};
    	
    	return wcommand;
    }
    
    private void printout(String out, boolean tab){
    	if( tab ){
    		out= "\t" + out;
    	}
    	
    	printout(out);
    }
    
    /**
     * Stores the default and records its key in display order; the menu numbers keys by their
     * position in this Vector.
     */
    private void setProperties(Properties props, Vector keys, String key, String value){
    	props.setProperty(key, value);
		keys.add(key);
    }
    
    /**
     * The list repeats until 0 or 100 is entered or input ends (taken as 100). "N text" sets the N-th entry (counting from 1)
     * to everything after the number, trimmed. For example, "2 my.log" sets the second entry. An
     * out-of-range number or a missing value re-prompts without changing anything.
     */
    private int userSetProps(Properties props, Vector keys){
    	while(true){
    		// The menu is reprinted on every pass, so an edit shows up immediately in the next
    		// listing.
    		for( int i = 0 ; i < keys.size(); i ++ ){
	    		String value = props.getProperty((String)keys.get(i));
				printoutln("(" + (i+1) + ")" + (String)keys.get(i) + "=" + value, true);
	    	}
	    	
	    	printoutln("ok : 0 enter", true);
	    	printoutln("cancel : 100 enter", true);
	    	printout("edit : number value enter > ", true);
	    	
	    	String newValue = readLine();
	    	if( newValue == null )return 100;

	    	newValue = newValue.trim();
	    	String []split = newValue.split(" ");
	    	if( split.length == 0 )continue;
	    	
	    	int cmd = -1;
	    	try{
	    		cmd = Integer.parseInt(split[0]);
	    	}catch(NumberFormatException e){
	    		printoutln("please retry(invalid number:" + newValue + ")", true);
	    		continue;
	    	}
	    	
	    	if( cmd == 100 )return cmd;
	    	if(cmd == 0){
	    		return cmd;
	    	}
	    	// Menu numbers start at 1, so this shifts to a Vector index.
	    	cmd--;
	    	
	    	if( cmd < 0 || cmd >= keys.size() ){
	    		printoutln("please retry(invalid number:" + newValue + ")", true);
	    		continue;
	    	}
	    	
	    	if( split.length == 1 ){
	    		printoutln("please retry(empty value:" + newValue + ")", true);
	    		continue;
	    	}
	    	
	    	String value = "";
	    	// Tokens after the number are rejoined with spaces and trimmed, so a value may contain
	    	// spaces.
	    	for( int i = 1 ; i < split.length ; i ++ )
	    		value+=split[i] + " ";
	    	
	    	value = value.trim();
	    	props.setProperty((String)keys.get(cmd), value);
    	}
    }
    
    private void printoutln(String string) {
        System.out.println(string);
    }

    /**
     * Defaults offered for the webt log settings; all six are listed and editable.
     */
    private void addLoggerProperties(Properties props, Vector keys){
    	setProperties(props, keys, "log.dir", "");
    	setProperties(props, keys, "log.file", "webt.log");
    	setProperties(props, keys, "log.level", "info");
    	setProperties(props, keys, "log.file.date.format", "MMddyyyy");
    	setProperties(props, keys, "log.bufsize", Integer.toString(512));
    	setProperties(props, keys, "log.valid.days", Integer.toString(-1));
    }
    
    /**
     * Three pool-monitor defaults: failback and checkAlive off, and an interval of 60.
     */
    private void addPoolMonitorProperties(Properties props, Vector keys){
    	setProperties(props, keys, "monitoring.pool.failback", "false");
    	setProperties(props, keys, "monitoring.pool.checkAlive", "false");
    	setProperties(props, keys, "monitoring.pool.interval", Integer.toString(60));
    }
    
    /**
     * The type key is stored without being listed. Only the exact string shared selects the shared
     * key set; any other type gets the cluster set.
     */
    private void addGroupProperties(String groupName, String groupType, Properties props, Vector keys){
    	props.setProperty("connectionPool." + groupName + ".type", groupType);
    	if(  groupType.equals("shared") )addSharedGroupProperties(groupName, groupType, props, keys);
    	else addClusterGroupProperties(groupName, groupType, props, keys);
    }
    
    /**
     * A cluster group offers a single editable key, its .cluster entry, empty by default.
     */
    private void addClusterGroupProperties(String groupName, String groupType, Properties props, Vector keys){
    	setProperties(props, keys, "connectionPool." + groupName + ".cluster", "");
    }
    
    /**
     * Shared-group defaults leave the host and credential fields empty for the user to fill and
     * set the backup port to -1. They set capacities of 5 initial and 20 maximum, maxIdleTime 600
     * and txTimeout 180, and take encryption, check and header type from WebtProperties.
     */
    private void addSharedGroupProperties(String groupName, String groupType, Properties props, Vector keys){
    	setProperties(props, keys, "connectionPool." + groupName + ".hostAddr", "");
    	setProperties(props, keys, "connectionPool." + groupName + ".hostPort", "");
    	setProperties(props, keys, "connectionPool." + groupName + ".hostBackupAddr", "");
    	setProperties(props, keys, "connectionPool." + groupName + ".hostBackupPort", "-1");
    	setProperties(props, keys, "connectionPool." + groupName + ".encryption", Boolean.toString(WebtProperties.DEFAULT_ENCRYPTION_POLICY));
    	setProperties(props, keys, "connectionPool." + groupName + ".check", Boolean.toString(WebtProperties.DEFAULT_CHECK_ACQUIRED));
    	setProperties(props, keys, "connectionPool." + groupName + ".userName", "");
    	setProperties(props, keys, "connectionPool." + groupName + ".userPasswd", "");
    	setProperties(props, keys, "connectionPool." + groupName + ".domainName", "");
    	setProperties(props, keys, "connectionPool." + groupName + ".domainPasswd", "");
    	setProperties(props, keys, "connectionPool." + groupName + ".fair.provision", Boolean.toString(true));
    	setProperties(props, keys, "connectionPool." + groupName + ".initCapacity", Integer.toString(5));
    	setProperties(props, keys, "connectionPool." + groupName + ".maxCapacity", Integer.toString(20));
    	setProperties(props, keys, "connectionPool." + groupName + ".incrementRate", Integer.toString(3));
    	setProperties(props, keys, "connectionPool." + groupName + ".maxIdleTime", Integer.toString(10*60));
    	setProperties(props, keys, "connectionPool." + groupName + ".tpTimeout", Integer.toString(60));
    	setProperties(props, keys, "connectionPool." + groupName + ".txTimeout", Integer.toString(3*60));
    	setProperties(props, keys, "connectionPool." + groupName + ".txBlockTimeout", Integer.toString(60));
    	setProperties(props, keys, "connectionPool." + groupName + ".connectTimeout", Integer.toString(20));
    	setProperties(props, keys, "connectionPool." + groupName + ".header.type", WebtProperties.DEFAULT_HEADER_TYPE);
    	
    	setProperties(props, keys, "connectionPool." + groupName + ".enableEvent", "false");
    	setProperties(props, keys, "connectionPool." + groupName + ".eventSvcType", "none");
    }
    
    private void printout(String string) {
        System.out.print(string);
    }
    
    /**
     * Every prompt reads through here. An I/O error becomes a WebtConfigException that ends the
     * session, while null at end of input is returned for callers to treat as quit or cancel.
     */
    private String readLine(){
        try{
            return reader.readLine();
        }catch(IOException e){
            throw new WebtConfigException(4, e);
        }
    }
    
    /**
     * Names match case-insensitively in long or short form, so "AG -W" gives ADDGROUP_W. An
     * unknown name, or a flag other than -r or -w, yields UNKOWN_COMMAND.
     */
    private int getCommandIndex(String cmd, String isRead){
    	
    	if (cmd.equalsIgnoreCase("addGroup") || cmd.equalsIgnoreCase("ag") )
    	{
    		if( isRead.equalsIgnoreCase("-r") )return WebtAdminCommand.ADDGROUP_R;
    		else if( isRead.equalsIgnoreCase("-w") )return WebtAdminCommand.ADDGROUP_W;
    	}
    	else if ( cmd.equalsIgnoreCase("removeGroup") || cmd.equalsIgnoreCase("rg")){
    		if( isRead.equalsIgnoreCase("-r") )return WebtAdminCommand.REMOVEGROUP_R;
    		else if( isRead.equalsIgnoreCase("-w") )return WebtAdminCommand.REMOVEGROUP_W;
    	}
    	else if (cmd.equalsIgnoreCase("reconfigLogger") || cmd.equalsIgnoreCase("rl"))
    	{
    		if( isRead.equalsIgnoreCase("-r") )return WebtAdminCommand.LOGGER_R;
    		else if( isRead.equalsIgnoreCase("-w") )return WebtAdminCommand.LOGGER_W;
    	}
    	else if( cmd.equalsIgnoreCase("reconfigPoolMonitor") || cmd.equalsIgnoreCase("rp")){
    		if( isRead.equalsIgnoreCase("-r") )return WebtAdminCommand.POOLMONITORING_R;
    		else if( isRead.equalsIgnoreCase("-w") )return WebtAdminCommand.POOLMONITORING_W;
    	}

    	return WebtAdminCommand.UNKOWN_COMMAND;
    }

    /**
     * Only the first argument is read.
     */
    private int getPort(String[] args){

        if(args.length == 0) {
            return DEFAULT_PORT;
        }
        return Integer.parseInt(args[0]);
    }

    private SocketChannel connectToWebt(int port){
        // Always the loopback address.
        InetSocketAddress iadr = new InetSocketAddress(DEFAULT_IP, port);
        SocketChannel sc = null;

        try{
            sc = SocketChannel.open(iadr);
        }catch (IOException e){
            logger.info(MessageUtil.getText(connID, 6002, new Integer(port)));
            throw new WebtConfigException("fail Connect to webt [port:"+port+"]", e);
        }


        try{
            // Blocking mode lets readMsg wait for the reply instead of returning with nothing
            // read.
            sc.configureBlocking(true);
        }catch (IOException e){
            logger.info(MessageUtil.getText(connID, 6003));
            throw new WebtConfigException("fail Configure webt [port:"+port+"]", e);
        }
        return sc;
    }

    private void setLogger(){
        // The level comes from the system property webtadmin.logger.level (default info), and the
        // log file webtadmin.log is placed in the working directory.
        String logLevel = System.getProperty("webtadmin.logger.level", DEFAULT_LOG_LEVEL);
        String dir = System.getProperty("user.dir");

        WebtJournalFactory factory = new WebtJournalFactory(WebtLogger.getLogLevel(logLevel), dir , DEFAULT_LOGFILE_NAME, DEFAULT_LOG_BUFFER_SIZE, DEFAULT_VALID_DAY, DEFAULT_DATE_FORMAT);

        WebtLogger.setDefaultFactory(factory);
        logger = WebtLogger.getDefaultLogger();

        logger.info("created logger file [loglvl:" + logLevel +"]" );
    }

    public static void main(String[] args) {

        WebtAdmin admin = new WebtAdmin();
        admin.start(args);

    }

    /**
     * 프로그램 로그파일을 웹티 로거로 찍도록한다.
     *
     */
    private static class WebtJournalFactory implements JournalFactory{
        private int logLevel;
        private String logDir;
        private String fileName;
        private int bufferSize;
        private int validDays;
        private String dateFormat;

        public WebtJournalFactory(int logLevel, String logDir, String fileName, int bufferSize, int validDays, String dateFormat)
        {
            this.logLevel = logLevel;
            this.logDir = logDir;
            this.fileName = fileName;
            this.bufferSize = bufferSize;
            this.validDays = validDays;
            this.dateFormat = dateFormat;
        }

        /**
         * A null directory, or an IOException while creating the file journal, falls back to a
         * journal that writes to standard output through an autoflushing PrintWriter.
         */
        public Journal createLogger(String name)
        {
            try{
                return
                    (logDir == null)?this.createStreamLogger(name, System.out, 0):
                    this.createFileLogger(name, logDir, fileName, bufferSize, validDays, dateFormat);
            }catch(IOException e)
            {
                e.printStackTrace();
                return this.createStreamLogger(name, System.out, 0);
            }
        }

        public Journal createFileLogger(String name, String logdir, String logFile, int buffersize, int validDays, String dateFormat) throws IOException{

            // Both creation paths apply the factory's log level to each journal they make.
            Journal journal = new WebtJournal(name, logdir, logFile, buffersize, validDays, dateFormat);
            journal.setLogLevel(logLevel);

            return journal;
        }

        public Journal createStreamLogger(String name, OutputStream out, int buffersize)
        {
            PrintWriter writer = new PrintWriter(out, true);
            Journal journal = new WebtJournal(name, writer);
            journal.setLogLevel(logLevel);
            return journal;
        }
    }
}
