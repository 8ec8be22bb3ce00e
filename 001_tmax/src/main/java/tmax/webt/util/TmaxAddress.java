/*
 * An immutable host and port pair. equals and hashCode both use the two fields, and toString
 * prints "host:port". The host text is stored as given and resolved only in getIPAddress, which
 * may do a DNS lookup and throws UnknownHostException if resolution fails.
 */
package tmax.webt.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class TmaxAddress {
    private final String hostAddress;
    private final int hostPort;
    
    public TmaxAddress(String hostAddress, int hostPort) {
        this.hostAddress = hostAddress;
        this.hostPort = hostPort;
    }
    
    public String getHostAddress() {
        return hostAddress;
    }
    
    public int getHostPort() {
        return hostPort;
    }
    
    public byte[] getIPAddress() throws UnknownHostException {
        return InetAddress.getByName(hostAddress).getAddress();
    }
    
    public boolean equals(Object obj) {
        if (!(obj instanceof TmaxAddress)) {
            return false;
        }
        
        TmaxAddress another = (TmaxAddress)obj;
        return hostPort == another.hostPort && hostAddress.equals(another.hostAddress); 
    }
    
    public int hashCode() {
        return 31 * (hostAddress == null ? 0 : hostAddress.hashCode()) + hostPort;
    }
    
    public String toString() {
        // The String on the left makes this a concatenation rather than char arithmetic, so host
        // "h" and port 80 give "h:80".
        return hostAddress+':'+hostPort;
    }
}
