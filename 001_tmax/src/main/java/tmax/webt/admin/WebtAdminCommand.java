/*
 * Holds one admin command code together with a Properties set and converts them to and from a
 * compact byte form. serialize writes the code as an int, then each key and value as an int length
 * followed by their bytes, and ends the list with a length of -1. deserialize reads the same
 * layout back, stopping at that -1. WebtAdmin fills the properties and sends the serialized bytes
 * as a message payload.
 */
package tmax.webt.admin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Properties;

public class WebtAdminCommand implements Serializable{
	/**
	 * Version for Java serialization; the byte layout that serialize produces is separate from it.
	 */
	private final static long serialVersionUID  = 2366322598306538502L;
	/**
	 * Codes 1 to 8 pair each operation's read (-r) and write (-w) variants.
	 */
	public static final int ADDGROUP_R 				= 0x01;
	public static final int ADDGROUP_W 				= 0x02;
	public static final int REMOVEGROUP_R 			= 0x03;
	public static final int REMOVEGROUP_W 			= 0x04;
	public static final int LOGGER_R 				= 0x05;
	public static final int LOGGER_W 				= 0x06;
	public static final int POOLMONITORING_R 		= 0x07;
	public static final int POOLMONITORING_W 		= 0x08;
	
	/**
	 * Returned by WebtAdmin's lookup for an unrecognised name or flag; WebtAdmin rejects it before
	 * building a command.
	 */
	public static final int UNKOWN_COMMAND 			= 0x09;
	
	private int command;
	
	private Properties props;
	
	public WebtAdminCommand(int command){
		this.command = command;
		
		props = new Properties();	
	}
	
	public int getCommand(){
		return command;
	}
	
	public Properties getProperties(){
		return props;
	}
	
	/**
	 * Entries are added to the existing properties, so a reused instance keeps earlier keys. For
	 * example, bytes holding 5 followed directly by -1 give LOGGER_R with no entries.
	 */
	public void deserialize(byte[] cmd)throws IOException{
		ByteArrayInputStream in = new ByteArrayInputStream(cmd);
		DataInputStream reader = new DataInputStream(in);
		this.command = reader.readInt();
		
		while( true ){
			String key = "";
			String value = "";

			key = getStringFromReader(reader);
			if( key == null )break;
			
			value = getStringFromReader(reader);
			
			props.setProperty(key,value);
			
		}
	}
	
	private String getStringFromReader(DataInputStream reader) throws IOException{
		int size = reader.readInt();
		// -1 ends the list only when it is read as a key length; a length of 0 gives an empty
		// string.
		if( size == -1 )return null;
		
		String result = "";
		if( size > 0 ){
			byte [] temp = new byte[size];
			reader.read(temp, 0, size);
			// Bytes are decoded with the default charset, as serialize encodes them.
			result = new String(temp);
		}
		return result;
	}
	
	public byte [] serialize()throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream writer = new DataOutputStream(out);
		
		writer.writeInt(command);
		// Entries follow the Properties key-set order, which is not fixed; deserialize does not
		// depend on the order.
		Iterator it = props.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			String value = props.getProperty(key);
			// Each string is written as its bytes in the default charset, as deserialize reads them.
			byte [] keyBytes = key.getBytes();
			writer.writeInt(keyBytes.length);
			if( keyBytes.length > 0 )writer.write(keyBytes);
			byte [] valueBytes = value.getBytes();
			writer.writeInt(valueBytes.length);
			if( valueBytes.length > 0 )writer.write(valueBytes);
		}
		
		// -1 길이로 목록의 끝을 표시한다.
		writer.writeInt(-1);
		
		return out.toByteArray();
	}
}
