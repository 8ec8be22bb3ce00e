/*
 * Holds the fixed English text used as labels, as public static final String constants on one
 * class that is never instantiated in the code shown. Upper-case values such as "DOMAIN
 * INFORMATION" or "CONNECTION LIST" sit next to lower-case key-style values such as "ip" or "max
 * thread". Each constant has a literal initializer, so Java inlines it into any class that
 * references it at compile time; changing a value here takes effect only after the referencing
 * classes are recompiled too.
 */
package fentatia.util.console.command;

/**
 * Has only static constants and the implicit public constructor, so creating an instance gives
 * access to nothing extra.
 */
public class LangConstants {



    /**
     * Upper-case heading text for the block of remote-domain fields that follows.
     */
    public final static String TMAX_DOMAIN_INFORMATION = "DOMAIN INFORMATION";

    /**
     * Lower-case keys for a remote domain's address, state and backup settings; the text is used
     * exactly as written, spaces included.
     */
    public final static String TMAX_remote_domainName = "remote domainName";
    public final static String TMAX_ip = "ip";
    public final static String TMAX_port = "port";
    public final static String TMAX_status = "status";
    public final static String TMAX_interval = "interval";
    public final static String TMAX_backup_domain = "backup domain";

    /**
     * Keys for transaction, buffer and timeout settings; "tx timeout" and "read timeout" are
     * separate entries from the plain "timeout".
     */
    public final static String TMAX_not_transaction = "not transaction";
    public final static String TMAX_buffer_size = "buffer size";
    public final static String TMAX_timeout = "timeout";
    public final static String TMAX_tx_timeout = "tx timeout";
    public final static String TMAX_read_timeout = "read timeout";

    /**
     * Lower and upper bounds of a thread count, kept as two separate keys.
     */
    public final static String TMAX_min_thread = "min thread";
    public final static String TMAX_max_thread = "max thread";

    /**
     * Counter keys; each value is the exact text with no trailing punctuation.
     */
    public final static String TMAX_call_count = "call count";
    public final static String TMAX_reply_count = "reply count";

    /**
     * Unlike the entries around it, this value ends with a colon.
     */
    public final static String TMAX_prepare_count = "prepare count:";
    public final static String TMAX_commit_count = "commit count";
    public final static String TMAX_rollback_count = "rollback count";

    public final static String TMAX_service_list = "service list";

    /**
     * Upper-case headings and column titles for per-service call counts, reconfiguration results
     * and EJB call listings.
     */
    public final static String TMAX_SERVICE_CALL_COUNT = "SERVICE CALL COUNT";
    public final static String TMAX_SERVICE_NAME = "SERVICE NAME";
    public final static String TMAX_CALL_COUNT = "CALL COUNT";
    public final static String TMAX_success_to_reconfig = "success to reconfig";
    public final static String TMAX_fail_to_reconfig = "fail to reconfig";
    public final static String TMAX_EJB_CALL_LIST = "EJB CALL LIST";
    public final static String TMAX_FAIL_COUNT = "FAIL COUNT";

    /**
     * Keys describing the local domain and the domain lists it knows about.
     */
    public final static String TMAX_local_domain_name = "local domain name";
    public final static String TMAX_log_directory = "log directory";
    public final static String TMAX_log_file = "log file";
    public final static String TMAX_remote_domain_list = "remote domain list";
    public final static String TMAX_cluster_domain_list = "cluster domain list";

    /**
     * Upper-case headings for the local-domain section and its condition block.
     */
    public final static String TMAX_LOCAL_INFORMATION = "LOCAL INFORMATION";
    public final static String TMAX_CONDITION = "CONDITION";


    /**
     * Keys for the live thread counts and the per-phase counters; the bare words "prepare",
     * "commit" and "rollback" differ from the "... count" keys above.
     */
    public final static String TMAX_current_thread = "current thread";
    public final static String TMAX_running_thread = "running thread";
    public final static String TMAX_request = "request";
    public final static String TMAX_reply = "reply";
    public final static String TMAX_prepare = "prepare";
    public final static String TMAX_commit = "commit";
    public final static String TMAX_rollback = "rollback";

    /**
     * Upper-case column titles for an EJB listing.
     */
    public final static String TMAX_EJB_LIST = "EJB LIST";
    public final static String TMAX_EXPORT_NAME = "EXPORT NAME";
    public final static String TMAX_METHOD_NAME = "METHOD NAME";

    /**
     * Heading for general settings, followed by the fdl file and character-set keys.
     */
    public final static String TMAX_GENERAL_INFORMATION = "GENERAL INFORMATION";

    public final static String TMAX_fdl_file = "fdl file";
    public final static String TMAX_default_character_set = "default character set";

    /**
     * Logging heading and its four setting keys.
     */
    public final static String TMAX_LOGGING = "LOGGING";
    public final static String TMAX_log_buffer_size = "log buffer size";
    public final static String TMAX_log_file_format = "log file format";
    public final static String TMAX_log_level = "log level";
    public final static String TMAX_log_valid_days = "log valid days";

    /**
     * Listen-port heading and its port, increment and period keys.
     */
    public final static String TMAX_LISTEN_PORT = "LISTEN PORT";
    public final static String TMAX_jtmax_listen_port = "jtmax listen port";
    public final static String TMAX_increment = "increment";
    public final static String TMAX_period = "period";

    /**
     * Upper-case column titles for the connection pool summary.
     */
    public final static String TMAX_CONNECTION_POOL_SUMMARY = "CONNECTION POOL SUMMARY";
    public final static String TMAX_NAME = "NAME";
    public final static String TMAX_ADDRESS = "ADDRESS";
    public final static String TMAX_CONNECTION = "CONNECTION";

    public final static String TMAX_CONNECTION_LIST = "CONNECTION LIST";

    /**
     * Short upper-case column titles, where "ID", "IP" and "PORT" are separate constants from the
     * lower-case "ip" and "port" keys.
     */
    public final static String TMAX_ID = "ID";
    public final static String TMAX_IP = "IP";
    public final static String TMAX_PORT = "PORT";
    public final static String TMAX_POOL = "POOL";

    /**
     * Three-letter upper-case column titles, kept short so they fit narrow columns.
     */
    public final static String TMAX_REQ = "REQ";
    public final static String TMAX_REP = "REP";
    public final static String TMAX_PRE = "PRE";
    public final static String TMAX_COM = "COM";

    public final static String TMAX_ROL = "ROL";

    /**
     * The "(s)" is part of the literal text.
     */
    public final static String TMAX_STATE = "state";
    public final static String TMAX_STATE_TIME = "state time(s)";

    /**
     * Short lower-case titles whose values differ from their constant names ("svc", "msg").
     */
    public final static String TMAX_TID = "tid";
    public final static String TMAX_SVCNAME = "svc";
    public final static String TMAX_MSGTYPE = "msg";

    /**
     * Heading and keys for a shared pool's settings; the two password entries hold only label
     * text.
     */
    public final static String TMAX_SHARED_CONNECTION_POOL = "SHARED CONNECTION POOL";
    public final static String TMAX_host_address = "host address";
    public final static String TMAX_backup_address = "backup address";
    public final static String TMAX_user_name = "user name";
    public final static String TMAX_user_password = "user password";
    public final static String TMAX_domain_name = "domain name";
    public final static String TMAX_domain_password = "domain password";
    public final static String TMAX_init_capacity = "init capacity";
    public final static String TMAX_max_capacity = "max capacity";
    public final static String TMAX_increment_rate = "increment rate";
    public final static String TMAX_max_idle_time = "max idle time";
    public final static String TMAX_connect_timeout = "connect timeout";
    public final static String TMAX_tp_timeout = "tp timeout";
    public final static String TMAX_tx_block_timeout = "tx block timeout";
    public final static String TMAX_headertype = "headertype";
    public final static String TMAX_size = "size";
    public final static String TMAX_waiting = "waiting";
    public final static String TMAX_support_xa = "support xa";
    public final static String TMAX_encyption = "encyption";

    /**
     * Single-word keys for pool flags.
     */
    public final static String TMAX_check = "check";
    public final static String TMAX_provision = "provision";
    public final static String TMAX_autoclose = "autoclose";

    /**
     * Event-related keys; "event Handler" keeps its mixed case.
     */
    public final static String TMAX_enable_event = "enable event";
    public final static String TMAX_event_flag = "event flag";
    public final static String TMAX_event_type = "event type";
    public final static String TMAX_event_Handler = "event Handler";

    /* CLUSTERD CONNECTION POOL */
    public final static String TMAX_CLUSTERD_CONNECTION_POOL = "CLUSTERD CONNECTION POOL";
    /**
     * Heading for a list of pools, separate from the summary and single-pool headings.
     */
    public final static String TMAX_CONNECTION_POOL_LIST = "CONNECTION POOL LIST";

    /**
     * Last headings and flags; "failback" and "checkalive" are single lower-case words.
     */
    public final static String TMAX_FDL = "FDL";
    public final static String TMAX_MONITORING = "MONITORING";
    public final static String TMAX_failback = "failback";
    public final static String TMAX_checkalive = "checkalive";

}
