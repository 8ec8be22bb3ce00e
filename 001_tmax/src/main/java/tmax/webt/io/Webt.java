/*
 * Integer codes shared by the WebT I/O classes: buffer type numbers, message command codes with
 * their success and error replies, and single-bit values. Most success replies are the request
 * code plus 1000 and error replies the request code plus 2000, so TM_TPENQ 17 pairs with
 * TM_TPENQ_REPLY 1017 and TM_TPENQ_EREPLY 2017. The interface holds only constants, so a class can
 * implement it or name the fields directly. WebtCarrayBuffer, for example, passes CARRAY_TYPE as
 * its buffer type.
 */
package tmax.webt.io;

public interface Webt {
    /**
     * Buffer type numbers. The WebtBufferImpl constructors write one of these into the header, and
     * WebtCarrayBuffer passes CARRAY_TYPE.
     */
    public static final int TMM_TYPE = 0;
    public static final int FIELD_TYPE = 2;
    public static final int STRING_TYPE = 3;
    public static final int CARRAY_TYPE = 4;
    public static final int START_TYPE = 5;
    public static final int HEADER_TYPE = 9;
    public static final int CRYPT_TYPE = 10;
    /**
     * Request command codes in the 1–999 range. Where a reply is defined below, it sits at code +
     * 1000: TM_TX_COMMIT 32 answers with TM_TX_COMMIT_REPLY 1032.
     */
    public static final int TM_TPSTART = 1;
    public static final int TM_TPEND = 2;
    public static final int TM_TPCALL = 3;
    public static final int TM_TPACALL = 4;
    public static final int TM_TPCONNECT = 5;
    public static final int TM_TPSEND = 6;
    public static final int TM_TPRECV = 7;
    public static final int TM_TPDISCON = 8;
    public static final int TM_TPPOST = 12;
    public static final int TM_TPBROADCAST = 13;
    public static final int TM_TPNOTIFY = 14;
    public static final int TM_TPSUBSCRIBE = 15;
    public static final int TM_TPUNSUBSCRIBE = 16;
    public static final int TM_TPENQ = 17;
    public static final int TM_TPDEQ = 18;
    public static final int TM_TPSENDTOCLI = 19;
    public static final int TM_TPRQS = 25;
    public static final int TM_TPQSTAT = 27;
    public static final int TM_TPACALL_BLOCK = 28;
    public static final int TM_TPREISSUE = 30;
    public static final int TM_TX_BEGIN = 31;
    public static final int TM_TX_COMMIT = 32;
    public static final int TM_TX_ROLLBACK = 33;
    public static final int TM_TX_OPEN = 34;
    public static final int TM_TX_CLOSE = 35;
    public static final int TM_TX_INFO = 36;
    public static final int TM_TX_SET_COMMIT_RETURN = 37;
    public static final int TM_TX_SET_TX_CONTROL = 38;
    public static final int TM_TX_SET_TX_TIMEOUT = 39;
    public static final int TM_TPGETSVG = 46;
    public static final int TM_TPRECVFROMCLI = 53;

    // 1 ~ 999 : client to WebT (with reply)
    // 1000 ~ 1999 : WebT to client (succeed reply)
    // 2000 ~ 2999 : WebT to client (error reply)
    // 3000 ~ 3999 : server to WebT (for normal services)

    public static final int TM_USERLOG = 121;
    public static final int TM_ULOGSYNC = 123;
    public static final int TM_GET_ACTIVESVR = 166;
    public static final int TM_COUSIN_SVR_REGISTER_NOTIFY = 179;
    public static final int TM_GQ_REQUEST = 183;
    /**
     * REPLY_START and EREPLY_START are the lower bounds of the success and error reply ranges. A
     * code c between 1000 and 1999 lines up with request c − 1000.
     */
    public static final int REPLY_START = 1000;
    public static final int TM_TPSTART_REPLY = 1001;
    public static final int TM_TPEND_REPLY = 1002;
    /**
     * TM_TPRETURN_CALL 1003 and TM_TPRETURN_ACALL 1004 follow the same +1000 rule for TM_TPCALL 3
     * and TM_TPACALL 4, even though their names do not end in _REPLY.
     */
    public static final int TM_TPRETURN_CALL = 1003;
    public static final int TM_TPRETURN_ACALL = 1004;
    public static final int TM_TPRETURN_CONV = 1007;
    public static final int TM_TPCONNECT_REPLY = 1005;
    public static final int TM_TPPOST_REPLY = 1012;
    public static final int TM_TX_BEGIN_REPLY = 1031;
    public static final int TM_TX_COMMIT_REPLY = 1032;
    public static final int TM_TX_ROLLBACK_REPLY = 1033;
    public static final int TM_TPENQ_REPLY = 1017;
    public static final int TM_TPDEQ_REPLY = 1018;
    public static final int TM_TPRQS_REPLY = 1025;
    public static final int TM_TPQSTAT_REPLY = 1027;
    public static final int TM_TPACALL_BLOCK_REPLY = 1028;
    public static final int TM_TPGETSVG_REPLY = 1046;
    public static final int TM_TPREISSUE_REPLY = 1030;
    public static final int TM_GQ_REPLY = 1183;
    public static final int TM_TPRECVFROMCLI_REPLY = 1053;
    public static final int TM_COUSIN_SVR_REGISTER_NOTIFY_REPLY = 1179;
    /**
     * FIELD_RQCTL_TYPE has the same value 0 as TMM_TYPE, so the two cannot be told apart by value
     * alone.
     */
    public static final int FIELD_RQCTL_TYPE = 0;
    public static final int EREPLY_START = 2000;
    public static final int TM_TPSTART_EREPLY = 2001;
    public static final int TM_TPEND_EREPLY = 2002;
    public static final int TM_TPCALL_EREPLY = 2003;
    public static final int TM_TPACALL_EREPLY = 2004;
    public static final int TM_TPCONNECT_EREPLY = 2005;
    public static final int TM_TPPOST_EREPLY = 2012;
    public static final int TM_TPSEND_EREPLY = 2007;
    public static final int TM_TX_BEGIN_EREPLY = 2031;
    public static final int TM_TX_COMMIT_EREPLY = 2032;
    public static final int TM_TX_ROLLBACK_EREPLY = 2033;
    public static final int TM_TPENQ_EREPLY = 2017;
    public static final int TM_TPDEQ_EREPLY = 2018;
    public static final int TM_TPRQS_EREPLY = 2025;
    public static final int TM_TPQSTAT_EREPLY = 2027;
    public static final int TM_TPGETSVG_EREPLY = 2046;
    public static final int TM_TPREISSUE_EREPLY = 2030;
    public static final int TM_GQ_EREPLY = 2183;
    public static final int TM_TPRECVFROMCLI_EREPLY = 2053;
    public static final int TM_COUSIN_SVR_REGISTER_NOTIFY_EREPLY = 2179;
    /**
     * EREPLY_START2 opens the 3000 range. TM_TPERETURN_CALL 3003 lines up with TM_TPCALL 3 by
     * adding 3000.
     */
    public static final int EREPLY_START2 = 3000;
    public static final int TM_TPERETURN_CALL = 3003;
    public static final int TM_TPERETURN_ACALL = 3004;
    public static final int TM_TPERETURN_CONV = 3007;
    public static final int TM_TPBROADCAST_REPLY = 2013;
    /**
     * Client/server exchange codes keep the scheme: request 51 has success 1051 and error 2051,
     * and request 52 has 1052 and 2052.
     */
    public static final int TM_CLIENT_RECV = 51;
    public static final int TM_SERVER_SEND = 1051;
    public static final int TM_SERVER_ERRSEND = 2051;
    public static final int TM_SERVER_RECV = 52;
    public static final int TM_CLIENT_SEND = 1052;
    public static final int TM_CLIENT_ERRSEND = 2052;
    public static final int TM_CONV_TIMEOUT = 61;
    /**
     * Each TOPEND value is one distinct bit, from 2^16 to 2^19. Every command code here is below
     * 65536, so ORing one of these bits into a code leaves the code's own bits unchanged.
     */
    public static final int TOPEND_FUNCSW = 65536;
    public static final int TOPEND_CONV = 131072;
    public static final int TOPEND_SIGNON = 262144;
    public static final int TOPEND_ATTACH = 524288;

    /**
     * 0x80000000 is the int sign bit, so this constant equals Integer.MIN_VALUE. Any int with this
     * bit set is negative.
     */
    public static final int TM_RQCTL_MSG = 0x80000000;

    /**
     * XA and transaction-recovery codes lie in the request range, and none has a reply constant
     * defined here.
     */
    public static final int TM_XA_PREPARE = 112;
    public static final int TM_XA_COMMIT = 113;
    public static final int TM_XA_RBACK = 114;
    public static final int TM_XA_RBACK2 = 115;
    public static final int TM_XA_COMMIT2 = 116;
    public static final int TM_XA_START = 149;
    public static final int TM_XA_END = 150;
    public static final int TM_TX_RECOVER_REQ = 178;
    public static final int TM_TX_RECOVER = 173;
    public static final int TM_XA_RECOVER = 127;

    public static final int TM_DOWNWARN_REQUEST = 217;

    public static final int TM_DOWNWARN_REPLY = 1217;
    /**
     * TM_CSSVR_NOREADY is the single bit 2^29, and it overlaps none of the TOPEND bits.
     */
    public static final int TM_CSSVR_NOREADY = 536870912;
    /**
     * WEBT_RECONFIG and TM_GETSPR keep the +1000/+2000 pattern: 300, 1300, 2300 and 225, 1225,
     * 2225.
     */
    public static final int WEBT_RECONFIG = 300;
    public static final int WEBT_RECONFIG_REPLY = 1300;
    public static final int WEBT_RECONFIG_EREPLY = 2300;
    /**
     * TM_SPRCALL is bit 2^22 and TM_SPRCALL2 is bit 2^20, again single bits apart from the TOPEND
     * ones.
     */
    public static final int TM_SPRCALL = 4194304;
    public static final int TM_SPRCALL2 = 1048576;
    public static final int TM_GETSPR = 225;
    public static final int TM_GETSPR_REPLY = 1225;
    public static final int TM_GETSPR_EREPLY = 2225;

    /**
     * TM_TPSENDTO 76 has no reply or error-reply constant here.
     */
    public static final int TM_TPSENDTO = 76;

}
