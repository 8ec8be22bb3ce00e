/*
 * Holds a Serializable value as a JNDI RefAddr of the given address type, returned unchanged by
 * getContent.
 */
package tmax.webt.util;

import java.io.Serializable;

import javax.naming.RefAddr;

public class SerializableRefAddr extends RefAddr {
    private Serializable content;

    public SerializableRefAddr(String s, Serializable serializable) {
        super(s);
        content = serializable;
    }


    public Object getContent() {
        return content;
    }
}
