package tmax.webt;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>이 예외는 dialogue 서비스에서 발생한다. event 값은 
 * dialogue event code로 구성한다. dialogue event는 다음과 같다.
 * </p>
 * <ul>
 * <li>tpev_disconimm</li>
 * <li>tpev_svcerr</li>
 * <li>tpev_svcfail</li>
 * <li>tpev_svcsucc</li>
 * </ul>
 * <p>That Dialogue is terminated by abnormal event(exception)</p>
 */
public class WebtDialogueException extends WebtServiceException implements Dialogue{

    /**
     * <p>When Dialogue server terminated, this event will be thrown.</p>
     */
    private int event;
    
    /**
     * Maps event bit values to names; 0 maps to an empty string. The map is public and mutable.
     */
    public static final Map WebtDialogueEventMap = new HashMap();
    static {
    	WebtDialogueEventMap.put(new Integer(0),"");
    	WebtDialogueEventMap.put(new Integer(1),"TPEV_DISCONIMM");
    	WebtDialogueEventMap.put(new Integer(2),"TPEV_SVCERR");
    	WebtDialogueEventMap.put(new Integer(4),"TPEV_SVCFAIL");
    	WebtDialogueEventMap.put(new Integer(8),"TPEV_SVCSUCC");
    }
    
    public WebtDialogueException(String msg) {
    	// Uses event 0, which shows an empty event name.
    	this(0, msg);
    }
    
    public WebtDialogueException(int event, String msg) {
    	this(event, msg, null);
    }
    
    public WebtDialogueException(int event, String msg, WebtBuffer rxBuffer) {
    	// Always error code 22. For example, event 2 gives "msg [eventno(2:TPEV_SVCERR)] ". A
    	// combined or unlisted value such as 3 has no map entry and shows as "3:null".
    	super(22, msg + " [eventno(" + event + ":"+ WebtDialogueEventMap.get(new Integer(event)) +")] ", rxBuffer);
    	this.event = event;
    }
    
    /**
     * <p>That Dialogue is terminated by abnormal event(exception)</p>
     * <p>dialogue server is terminated by following events.</p>
     * <ul>
     * <li>tpev_disconimm</li>
     * <li>tpev_svcerr</li>
     * <li>tpev_svcfail</li>
     * <li>tpev_svcsucc</li>
     * </ul>
     * @return event Server's event code.
     */
    public int getEvent(){
        return event;
    }//end of getEvent()
    
    /**
     * Returns abnormal event(exception) name.
     * 
     * @see Dialogue
     * 
     * @param event event code
     * @return event name.
     */
    public static String getEventString(int event){
    
		// Bits are tested from lowest to highest, so 6 gives "TPEV_SVCERR". If none of bits 1, 2
		// or 4 is set, including event 8, the result is an empty string.
		if((event & 1)!=0)
		    return "TPEV_DISCONIMM";
		else if((event & 2)!=0)
		    return "TPEV_SVCERR";
		else if((event & 4)!=0)
		    return "TPEV_SVCFAIL";
		else return "";
    }//end of getEventString()
    
}//end of WebtDialogueException
