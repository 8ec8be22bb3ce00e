package tmax.webt;

/**
 * Unchecked, so callers are not forced to catch it. The numeric code travels with the message.
 */
public class WebtException extends RuntimeException {

  /* WebtERRNO Codes */
  public static final int TPEBADDESC =    2; // Bad file descriptor
  public static final int TPEBLOCK =      3; // All servers are blocked
  public static final int TPEINVAL =      4; // Invalid Argument
  public static final int TPELIMIT =      5; // exceeded system limit or size was supplied
  public static final int TPENOENT =      6; // no such object or no such name
  public static final int TPEOS =         7; // Operating System error
  public static final int TPEPROTO =      9; // Protocol error
  public static final int TPESVCERR =    10; // Error in a service routine for svr/svc request
  public static final int TPESVCFAIL =   11; // Failure in a service routine
  public static final int TPESYSTEM =    12; // System error
  public static final int TPETIME =      13; // A blocking call timed out
  public static final int TPETRAN =      14; // Transaction-related error
  public static final int TPGOTSIG =     15; // Blocking call was interrupted by a signal
  public static final int TPEITYPE =     17; // Illegal buffer type in input
  public static final int TPEOTYPE =     18; // Illegal buffer type in output
  public static final int TPEEVENT =     22; // Event problem
  public static final int TPEMATCH =     23; // No service matched
  public static final int TPENOREADY =   24; // No service ready

  public static final int TPESECURITY =  25; // UNIX-like security verificaion failed
  public static final int TPEQFULL =     26; // FULL at least one queue used in az
  public static final int TPEQPURGE =    27; // No message dequeued in tpsdrecv
  public static final int TPECLOSE =     28; // IOException
  public static final int TPESVRDOWN =   29; // shutdown server
  public static final int TPEPRESVC =    30; // error in pre-service

  /**
   * TPEWEBT is the highest code that getTPErrorMessage maps to a name.
   */
  public static final int TPEMAXNO =     31;
  public static final int TPEWEBT =      32;

  /**
   * Indexed directly by error code, so entries must stay in code order. Unused codes (0, 1, 8, 16,
   * 19 to 21) hold " " placeholders. The trailing null sits at index 33.
   */
  static final String[] webtErrorString = {" ",   //  0 
                                           " ",   //  1
                                           "TPEBADDESC",  // 2 
                                           "TPEBLOCK",    // 3
                                           "TPEINVAL",    // 4
                                           "TPELIMIT",    // 5
                                           "TPENOENT",    // 6
                                           "TPEOS",       // 7
                                           " ",           // 8
                                           "TPEPROTO",    // 9
                                           "TPESVCERR",  // 10
                                           "TPESVCFAIL", // 11
                                           "TPESYSTEM",  // 12
                                           "TPETIME",    // 13 
                                           "TPETRAN",    // 14
                                           "TPGOTSIG",   // 15
                                           " ",          // 16
                                           "TPEITYPE",   // 17
                                           "TPEOTYPE",   // 18
                                           " ",          // 19
                                           " ",          // 20
                                           " ",          // 21
                                           "TPEEVENT",   // 22
                                           "TPEMATCH",   // 23
                                           "TPENOREADY", // 24
                                           "TPESECURITY",// 25
                                           "TPEQFULL",   // 26
                                           "TPEQPURGE",  // 27
                                           "TPECLOSE",   // 28
                                           "TPESVRDOWN", // 29
                                           "TPEPRESVC",  // 30
                                           "TPEMAXNO",   // 31
                                           "TPEWEBT",    // 32
                                           null
  };

  protected int tperrorno;
  protected Throwable rootCause;
  
  /**
   * With no code given, TPEWEBT is used.
   */
  public WebtException() {
    this(TPEWEBT, null, null);
  }
	
  public WebtException(String msg) {
    this(TPEWEBT, msg, null);
  }
	
  public WebtException(int tperrorno, String msg) {
    this(tperrorno, msg, null);
  }
	
  public WebtException(int tperrorno, String msg, Throwable t) {
	// A code outside 1 to 32 shows an empty name. A null msg prints as "null". Example: (TPEINVAL,
	// "bad") gives "bad [tperrno(4:TPEINVAL)]".
	super(msg+" [tperrno("+tperrorno+":"+getTPErrorMessage(tperrorno)+")]");
    this.tperrorno = tperrorno;
    rootCause = t;
  }
  
  public int getTPError() {
    return(tperrorno);
  }
  
  public String getTPErrorMessage() {
    // Only codes 1 to 32 are looked up; anything else yields "". Codes in the gaps yield " ", not
    // "".
    if (tperrorno > 0 && tperrorno <= TPEWEBT) {
      return (webtErrorString[tperrorno]);
    } else {
      return("");
    }
  } 
  
  public static String getTPErrorMessage(int tperrno) {
    if (tperrno > 0 && tperrno <= TPEWEBT) {
      return(webtErrorString[tperrno]);
    } else {
      return ("");
    }
  } 
  
  public Throwable getRootCause() {
    return(rootCause);
  }
  
  public String toString() {
    String exception = super.toString();
    // The root cause is appended on its own line only when present.
    if (rootCause != null)
      exception += "\ncaused by\n"+rootCause;
  
    return(exception);
  }
}
