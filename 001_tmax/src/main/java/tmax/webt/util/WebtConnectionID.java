/*
 * A connection identifier whose equals and hashCode depend only on the numeric id and ignore the
 * group. The label returned by value and toString is built once in the constructor: "[000042]" for
 * a generated id, or "[grp.000042]" when a group is given.
 */
package tmax.webt.util;

import java.io.Serializable;
import java.text.DecimalFormat;

import tmax.webt.io.WebtIdGenerator;

public class WebtConnectionID implements Serializable {
    private static final DecimalFormat poolIdFormat = new DecimalFormat("000000");

	private final String connectionValue;
	private final String groupName;
	private final int connectionID;
	
	
	public WebtConnectionID() {
        groupName = null; 
		connectionID = WebtIdGenerator.createConnectionID(); 
		// DecimalFormat is not thread-safe, so the shared instance is used under its own lock.
		synchronized(poolIdFormat) {
			// The pattern "000000" pads to at least six digits, and longer ids print in full, so
			// 1234567 gives "1234567".
			connectionValue = "[" + poolIdFormat.format(connectionID) + "]";
		}
	}
	
	
	public WebtConnectionID(String groupName, int connectionID) {
        this.connectionID = connectionID;
        this.groupName = groupName;
        synchronized(poolIdFormat) {
            connectionValue = "[" + groupName + "." + poolIdFormat.format(connectionID) + "]";
        }
    }


    public boolean isPooledConnection() {
        // For example, group "g" with id 100000 counts as pooled, while id 99999 or a null group
        // does not.
        return groupName != null && connectionID >= 100000;
    }
	
	
	public int getConnectionID() {
		return connectionID;
	}
	
	
    public String getGroupName() {
        return groupName;
    }
    
    
	public String value() {
		return connectionValue;
	}
	
	
	public int hashCode() {
		return connectionID; 
	}


	public boolean equals(Object obj) {
		if (!(obj instanceof WebtConnectionID)) {
			return false;
		} else {
			WebtConnectionID another = (WebtConnectionID)obj;
			return connectionID == another.connectionID;
		}
	}


	public String toString() {
		return connectionValue;
	}

}
