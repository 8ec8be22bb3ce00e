/*
 * Holds a JNDI Reference as a RefAddr of the given address type, returned by getContent.
 */
package tmax.webt.util;

import javax.naming.RefAddr;
import javax.naming.Reference;

public class ReferenceRefAddr extends RefAddr {
    Reference content;

    public ReferenceRefAddr(String s, Reference reference) {
        super(s);
        content = reference;
    }


    public Object getContent() {
        return content;
    }
}
