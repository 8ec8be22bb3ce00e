/*
 * Holds one service's name with its request and reply message lists. The constructor starts both
 * lists as empty ArrayLists, so callers can add to them without null checks unless a setter
 * replaces them.
 */
package tmax.jtc.util.fml;

import java.util.ArrayList;
import java.util.List;

public class TuxServiceInfo {

    private String svcName;
    private List requestMsg;
    private List replyMsg;

    public TuxServiceInfo() {
        setRequestMsg(new ArrayList());
        setReplyMsg(new ArrayList());
    }

    public List getRequestMsg() {
        return requestMsg;
    }

    public void setRequestMsg(List requestMsg) {
        this.requestMsg = requestMsg;
    }

    /**
     * @return Returns the svcName.
     */
    public String getSvcName() {
        return svcName;
    }

    /**
     * @param svcName The svcName to set.
     */
    public void setSvcName(String svcName) {
        this.svcName = svcName;
    }

    public List getReplyMsg() {
        return replyMsg;
    }

    public void setReplyMsg(List replyMsg) {
        this.replyMsg = replyMsg;
    }
}
