/*
 * Declares twenty int codes numbered 0 through 19 in steady sequence, which any class implementing
 * the interface inherits as constants; the interface has no methods.
 */
package tmax.webt;

public interface GQ2 {
    public static final int GQ_MOD_CREATE = 0;
    public static final int GQ_MOD_DESTROY = 1;
    public static final int GQ_MOD_SET = 2;
    public static final int GQ_MOD_GET = 3;
    public static final int GQ_MOD_IS_EXIST = 4;
    public static final int GQ_MOD_COUNT = 5;
    public static final int GQ_MOD_LOCK = 6;
    public static final int GQ_MOD_UNLOCK = 7;
    public static final int GQ_MOD_SET_WATCHER = 8;
    public static final int GQ_MOD_ENQUEUE = 9;
    public static final int GQ_MOD_DEQUEUE = 10;
    public static final int GQ_MOD_GET_CHILDREN = 11;
    public static final int GQ_MOD_SET_SERVICE = 12;
    public static final int GQ_MOD_NODELIST = 13;
    public static final int GQ_MOD_RESUME = 14;
    public static final int GQ_MOD_SUSPEND = 15;
    public static final int GQ_MOD_PURGE = 16;
    public static final int GQ_MOD_NOTIFY = 17;
    public static final int GQ_MOD_CLEANUP = 18;
    /**
     * As the highest code, 19 closes the range, so the values fill 0 to 19 with no gaps or
     * repeats.
     */
    public static final int GQ_MOD_CREATE_INTERNAL = 19;
}
