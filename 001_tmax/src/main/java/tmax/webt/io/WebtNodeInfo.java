package tmax.webt.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import tmax.webt.util.StringUtil;

/**
 * <h3>WebtNodeInfo</h3>
 * Represents WebTsever's node
 */
public class WebtNodeInfo {
    private static final int NODE_NAME_SIZE = 16;
    private static final int IPADDRESS_SIZE = 4;

    private byte[] nodeName;
    private byte[] lnid;
    private byte[] address;
    private int port;

    /**
     * Coonstructs <code>WebtNodeInfo</code>
     */
    public WebtNodeInfo(DataInputStream in) throws IOException {
        // Fixed 40-byte layout: 16-byte name, 16-byte LNID, 4-byte IPv4 address, then a big-endian
        // int port. A stream that ends early throws EOFException.
        nodeName = new byte[NODE_NAME_SIZE];
        lnid = new byte[NODE_NAME_SIZE];
        address = new byte[IPADDRESS_SIZE];

        in.readFully(nodeName);
        in.readFully(lnid);
        in.readFully(address);
        port = in.readInt();
    }

    /**
     * gets node name
     *
     * @return node name
     */
    public String getNodeName() {
        return StringUtil.parseString(nodeName);
    }

    /**
     * returns LNID of the node which this <code>WebtNodeInfo</code> represents.
     *
     * @return LNID
     */
    public String getLnid() {
        return StringUtil.parseString(lnid);
    }

    /**
     * gets ipaddress
     *
     * @return ipaddress
     */
    public String getAddress() {
        // Java bytes are signed, so each one is masked to 0 to 255; byte -64 prints as 192.
        return "" + (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF)
                + "." + (address[3] & 0xFF);
    }

    /**
     * gets port number
     *
     * @return port number
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns a hash code value for this object.
     *
     * @return a hash code value for this object.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public int hashCode() {
        // Port alone is a valid hash, since equal objects always share the port.
        return port;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param  obj with which to compare.
     * @return <code>true</code> if this object is the same as the obj
     *         argument; <code>false</code> otherwise.
     * @see    java.lang.Object#hashCode()
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof WebtNodeInfo)) {
            return false;
        } else {
            WebtNodeInfo another = (WebtNodeInfo) obj;
            return (port == another.port
                    && Arrays.equals(nodeName, another.nodeName)
                    && Arrays.equals(lnid, another.lnid)
                    && Arrays.equals(address, another.address));
        }
    }
}
