/*
 * Static tests that sort message types into synchronous replies, events and down warnings, and map
 * event types to event flag bits. Each test first reduces the type modulo 1000, so 2005 is treated
 * as 5 and 1012 as 12. A negative type keeps a negative remainder and matches no case.
 */
package tmax.webt.io;

public class WebtTypes implements Webt {


	// message types are compared modulo 1000
	public static boolean syncMessage(int msgtype) {
        msgtype = (msgtype % 1000);
        	switch(msgtype) {
        		case 1:
        		case 2:
        		case 3:
        		case 5:
        		case 17:
        		case 18:
        		case 27:
        		case 28:
        		case 30:
        		case 32:
        		case 33:
        		case 46:
        		case 112:
        		case 113:
        		case 114:
        		case 127:
        		case 149:
        		case 150:
        		case 166:
        		case 173:
        		case 183:
        		case 225:
        		case 500:
        		case 501:
        		case 502:
        		case 503:
        		case 504:
        		case 505:
        		case 506:
        		case 507:
        		case 508:
        		case 509:
        		case 510:
        			return true;
        		default :
        			return false;
        	}
	}

	public static boolean eventMessage(int msgtype) {
		msgtype = msgtype % 1000;

		switch (msgtype) {
				case 4:
				case 12:
				case 13:
				case 14:
		        case 19:
		        case 53:
				return true;
		}

		return false;
	}

	/**
	 * Each event type maps to a distinct power of two, so results can be combined as a bit mask.
	 * Types for which eventMessage is false give 0.
	 */
	public static int getEventType(int msgtype) {
        msgtype = (msgtype % 1000);

        switch (msgtype) {
                case 4:
                    return 16;
                case 12:
                    return 1;
                case 13:
                    return 2;
                case 14:
                    return 4;
                case 19:
                    return 8;
                case 53:
                    return 32;
                default:
                    return 0;
        }
	}

	public static boolean downwarnMessage(int msgtype) {
        msgtype = (msgtype % 1000);
	    switch (msgtype) {
			case 217:
			    return true;
			default:
			    return false;
	    }
	}

}
