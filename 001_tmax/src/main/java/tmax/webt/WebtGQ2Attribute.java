/*
 * Holds one int bit set of GQ2 option and event bits and defines the constants used to build it:
 * option flags in bits 0 to 5, event bits in 24 to 30, key-type bits, and per-operation masks of
 * the permitted bits. Callers set or clear bits with setAttribute, test them with getAttribute and
 * read the raw word with value(); toString names the set bits.
 */
package tmax.webt;

import tmax.webt.util.WebtProperties;

public class WebtGQ2Attribute{
	/**
	 * Runs once at class load; the WebtProperties object is dropped at once, so only what its
	 * constructor does has any effect.
	 */
	static 
	{ 
		WebtProperties p = new WebtProperties(); 
	}

    public static final int GQ2_NOFLAGS = 0;
    /**
     * GQ2_PERSISTENT and GQ2_WATCHER_PERSISTENT are 0, meaning the TEMPORARY or WATCHER_ONCE bit
     * is absent; getAttribute on either always returns false, and setAttribute ignores them.
     */
    public static final int GQ2_PERSISTENT = (0 << 0);
    public static final int GQ2_TEMPORARY = (1 << 0);
    public static final int GQ2_QUEUE = (1 << 1);
    public static final int GQ2_LOCK = (1 << 2);
    public static final int GQ2_WATCHER_PERSISTENT = (0 << 3);
    public static final int GQ2_WATCHER_ONCE = (1 << 3);
    public static final int GQ2_CHILDREN = (1 << 4);
    public static final int GQ2_GET_PEEK = (1 << 5);
    public static final int GQ2_EVENT_CREATE_CHILD = (1 << 24);
    public static final int GQ2_EVENT_DELETE_CHILD = (1 << 25);
    public static final int GQ2_EVENT_DELETE_SELF = (1 << 26);
    public static final int GQ2_EVENT_SET_SELF = (1 << 27);
    public static final int GQ2_EVENT_GET_SELF = (1 << 28);
    public static final int GQ2_EVENT_GIVEMENAME = (1 << 29);
    public static final int GQ2_EVENT_LOCK = (1 << 30);

    public static final int GQ2_KEY_TYPE_PERSISTENT = 0;
    /**
     * The key-type bits reuse the low bit positions of the flags: GQ2_KEY_TYPE_TEMPORARY equals
     * GQ2_TEMPORARY and GQ2_KEY_TYPE_QUEUE_SELF equals GQ2_QUEUE.
     */
    public static final int GQ2_KEY_TYPE_TEMPORARY = (1 << 0);
    public static final int GQ2_KEY_TYPE_QUEUE_SELF = (1 << 1);
    public static final int GQ2_KEY_TYPE_QUEUE_CHILD = (1 << 2);
    public static final int GQ2_KEY_TYPE_LOCK = (1 << 3);
    public static final int GQ2_KEY_TYPE_RECOVERY = (1 << 4);

    public static final int GQ2_KEY_TYPE_QUEUESET =
        (GQ2_KEY_TYPE_QUEUE_SELF | GQ2_KEY_TYPE_QUEUE_CHILD);

    /**
     * MASK_ALL is the option mask ORed with the event mask: 0x3F | 0x7F000000 = 0x7F00003F.
     */
    public static final int MASK_ALL = 0x7F00003F;
    public static final int MASK_GQ2_FLAGS = 0x0000003F;
    public static final int MASK_GQ2_EVENTS = 0x7F000000;

    /**
     * Per-operation masks of the bits each operation may carry, where GQ2_NOFLAGS (0) allows none;
     * CREATE allows 0x7 (TEMPORARY, QUEUE, LOCK).
     */
    public static final int
        GQ2_ALLOWED_FLAG_CREATE =
                GQ2_TEMPORARY | GQ2_QUEUE | GQ2_LOCK;

    public static final int
        GQ2_ALLOWED_FLAG_DESTROY = GQ2_CHILDREN;

    public static final int GQ2_ALLOWED_FLAG_SET = GQ2_NOFLAGS;

    public static final int GQ2_ALLOWED_FLAG_GET = GQ2_GET_PEEK;

    public static final int GQ2_ALLOWED_FLAG_ISEXIST = GQ2_NOFLAGS;

    public static final int GQ2_ALLOWED_FLAG_COUNT = GQ2_NOFLAGS;

    public static final int GQ2_ALLOWED_FLAG_LOCK = GQ2_NOFLAGS;

    public static final int GQ2_ALLOWED_FLAG_UNLOCK = GQ2_NOFLAGS;

    public static final int GQ2_ALLOWED_FLAG_ENQUEUE = GQ2_TEMPORARY;

    public static final int GQ2_ALLOWED_FLAG_DEQUEUE = GQ2_NOFLAGS;

    /**
     * Allows five event bits plus WATCHER_ONCE; the GIVEMENAME and LOCK events are not included.
     */
    public static final int GQ2_ALLOWED_FLAG_SETWARCHER =
        GQ2_EVENT_CREATE_CHILD | GQ2_EVENT_DELETE_CHILD | GQ2_EVENT_DELETE_SELF
        | GQ2_EVENT_SET_SELF | GQ2_EVENT_GET_SELF | GQ2_WATCHER_ONCE;

    public static final int GQ2_ALLOWED_FLAG_GETCHILDREN = GQ2_NOFLAGS;

    public static final int GQ2_ALLOWED_FLAG_SETSERVICE = GQ2_NOFLAGS;

    public static final int
        GQ2_ALLOWED_FLAG_CREATE2 = GQ2_ALLOWED_FLAG_CREATE | GQ2_ALLOWED_FLAG_SETWARCHER;

    /**
     * One shared instance, created with GQ2_NOFLAGS; calling setAttribute or clearAttribute on it
     * changes it for every holder.
     */
    public static final WebtGQ2Attribute EMPTY_ATTRIBUTE = new WebtGQ2Attribute();

    private int flags = GQ2_NOFLAGS;

    public WebtGQ2Attribute() {
        flags = GQ2_NOFLAGS;
    }

    /**
     * Stores flag as given, without masking, so bits outside MASK_ALL are kept here.
     */
    public WebtGQ2Attribute(int flag) {
        flags = flag;
    }

    /**
     * Ignores attr only when none of its bits lie in MASK_ALL; otherwise all of attr's bits,
     * including any outside the mask, are set or cleared, e.g. setAttribute(GQ2_LOCK, true) on 0x2
     * gives 0x6.
     */
    public void setAttribute(int attr, boolean value) {
        if ((attr & MASK_ALL) == 0)
            return;

        if (value)
            flags |= attr;
        else
            flags &= ~attr;
    }

    /**
     * True if any bit of attr is set, so GQ2_KEY_TYPE_QUEUESET (0x6) matches when either of its
     * bits is present; attr 0 always gives false.
     */
    public boolean getAttribute(int attr) {
        return (flags & attr) != 0;
    }

    public void clearAttribute() {
        flags = GQ2_NOFLAGS;
    }

    public int value() {
        return flags;
    }

    @Override
    public String toString() {
        String s = "attribute :";
        // Only bits inside MASK_ALL count, so a value with none of them prints as GQ2_NOFLAGS;
        // e.g. 0x40000002 prints "attribute : GQ2_QUEUE GQ2_EVENT_LOCK".
        if( (MASK_ALL & flags) == GQ2_NOFLAGS){
        	s = "GQ2_NOFLAGS";
        	return s;
        }

        if ((flags & GQ2_TEMPORARY) != 0)
            s += " GQ2_TEMPORARY";

        if ((flags & GQ2_QUEUE) != 0)
            s += " GQ2_QUEUE";

        if ((flags & GQ2_LOCK) != 0)
            s += " GQ2_LOCK";

        if ((flags & GQ2_WATCHER_ONCE) != 0)
            s += " GQ2_WATCHER_ONCE";

        if ((flags & GQ2_CHILDREN) != 0)
            s += " GQ2_CHILDREN";

        if ((flags & GQ2_GET_PEEK) != 0)
            s += " GQ2_GET_PEEK";

        if ((flags & GQ2_EVENT_CREATE_CHILD) != 0)
            s += " GQ2_EVENT_CREATE_CHILD";

        if ((flags & GQ2_EVENT_DELETE_CHILD) != 0)
            s += " GQ2_EVENT_DELETE_CHILD";

        if ((flags & GQ2_EVENT_DELETE_SELF) != 0)
            s += " GQ2_EVENT_DELETE_SELF";

        if ((flags & GQ2_EVENT_SET_SELF) != 0)
            s += " GQ2_EVENT_SET_SELF";

        if ((flags & GQ2_EVENT_GET_SELF) != 0)
            s += " GQ2_EVENT_GET_SELF";

        if ((flags & GQ2_EVENT_GIVEMENAME) != 0)
            s += " GQ2_EVENT_GIVEMENAME";

        if ((flags & GQ2_EVENT_LOCK) != 0)
            s += " GQ2_EVENT_LOCK";

        return s;
    }

}
