/*
 * Creates and carries a trace identifier made of two ints, a per-JVM client counter and a
 * process-wide unique ID, plus a sequence number. The static initializer derives the unique ID
 * from a properties class, and each new GID takes the next counter value. The current thread's GID
 * lives in an inheritable thread-local that static helpers create, set from 12 received bytes,
 * read back and advance. Those helpers act only when tmax.apm.useGID is true, and creating or
 * setting a GID also hands the thread-local to the logging formatter.
 */
package jeus.util.trace;

import java.io.Serializable;
import java.lang.reflect.Field;

import jeus.util.ByteUtil;

public class GID implements Serializable {
    private static final long serialVersionUID = 5732754365746778465L;
    /**
     * Inheritable, so threads started after a GID is set see the same GID object as their parent,
     * and sequence changes made through either are shared.
     */
    private static final ThreadLocal currentGID = new InheritableThreadLocal();
    /**
     * Boolean.getBoolean is true only when the property is the string true, ignoring case; when
     * false, the set, create and increase helpers do nothing.
     */
    public static boolean useGID = Boolean.getBoolean("tmax.apm.useGID");
    private static final int uniqueID;
    private int[] gid; // 1st int is the client counter, 2nd int is the unique ID derived from the GID properties class
    private int seqNumber;
    public static final int GID_LENGTH = 8;
    public static final int SEQ_LENGTH = 4;
    public static final int GID_TOTAL_LENGTH = GID_LENGTH + SEQ_LENGTH;
    /**
     * Adding 65536 raises bit 16 and above by one and leaves the lower 16 bits unchanged; for
     * example, 3 becomes 65539.
     */
    private static final int BRANCH_UNIT = 65536;
    private String gidString;
    private byte[] gidBytes = new byte[GID_LENGTH];
    private static final SynchronizedInt clientID;

    static {
        //Adopt class named by the gid.class property or the default class
        String gidPropertiesClass;
        try {
            gidPropertiesClass = System.getProperty("gid.class");
        } catch (Exception e) {
            gidPropertiesClass = null;
        }
        if (gidPropertiesClass == null) {
            gidPropertiesClass = "jeus.util.trace.GIDProperties";
        }

        String uniqueName;
        int id;

        Class properties;
        try {
            Field field;
            // The class must have public static UNIQUE_NAME (String) and PRODUCT_ID (int) fields;
            // any failure to load or read them throws, so GID cannot be initialized.
            properties = GID.class.getClassLoader().loadClass(gidPropertiesClass);
            field = properties.getField("UNIQUE_NAME");
            uniqueName = (String) field.get(null);
            field = properties.getField("PRODUCT_ID");
            id = field.getInt(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Keeps bits 4 to 15 of the name's hash and adds the ID; for example, a hash of 0x12345678
        // gives 0x5670, and an ID of 3 makes 0x5673.
        uniqueID = (uniqueName.hashCode() & 0xFFF0) + id;

        clientID = new SynchronizedInt(0);
    }

    public GID() {
        // Resets the counter to 0 once it has reached Integer.MAX_VALUE, so the increment that
        // follows yields 1 instead of overflowing.
        clientID.commit(Integer.MAX_VALUE, 0);
        int client = clientID.increment();
        gid = new int[2];
        gid[0] = client;
        gid[1] = uniqueID;
        applyGID();

    }

    public GID(int[] gid) {
        // Keeps the caller's array itself; it needs at least two elements.
        this.gid = gid;
        applyGID();
    }

    public GID(int[] gid, int seqNumber) {
        this(gid);
        this.seqNumber = seqNumber;
    }

    public GID(byte[] gid, int seqNumber) {
        this(gid);
        this.seqNumber = seqNumber;
    }

    private void applyGID() {
        ByteUtil.putInt(gidBytes, 0, gid[0]);
        ByteUtil.putInt(gidBytes, 4, gid[1]);
        updateGIDString();
    }

    private void updateGIDString() {
        // Yields "0x", the hex text of the 8 bytes and a dash; toString appends the decimal
        // sequence number.
        gidString = "0x" + ByteUtil.toHexString(gidBytes) + '-';
    }

    public GID(byte[] gid) {
        this.gid = new int[2];
        // Reads the counter from bytes 0 to 3 and the unique ID from bytes 4 to 7, the same
        // offsets that applyGID writes.
        this.gid[0] = ByteUtil.convertToInt(gid, 0);
        this.gid[1] = ByteUtil.convertToInt(gid, 4);
        applyGID();
    }

    public int[] getGid() {
        return gid;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    /**
     * Returns the 8-byte GID followed by the 4-byte sequence number.
     */
    public byte[] toBytes() {
        byte[] bytes = new byte[GID_TOTAL_LENGTH];
        System.arraycopy(gidBytes, 0, bytes, 0, GID_LENGTH);
        ByteUtil.putInt(bytes, GID_LENGTH, seqNumber);
        return bytes;
    }

    public static GID getCurrentGID() {
        return (GID) currentGID.get();
    }

    public static String getCurrentGIDString() {
        // Unlike getCurrentGID, this dereferences the stored value, so a GID must already be set
        // on the thread.
        return currentGID.get().toString();
    }

    public static void setCurrentGID(GID gid) {
        if (useGID) {
            currentGID.set(gid);
        }
    }

    public static void createCurrentGID() throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
        if (useGID) {
            currentGID.set(new GID());
            setCurrentGIDForLogger();
        }
    }

    public static void setCurrentGID(byte[] gidTotal) throws ClassNotFoundException, NoSuchFieldException,
            IllegalAccessException {
        if (useGID) {
            byte[] gid = new byte[GID_LENGTH];
            // The first 8 bytes become the GID and bytes 8 to 11 the sequence number, matching
            // toBytes, so gidTotal needs at least 12 bytes.
            System.arraycopy(gidTotal, 0, gid, 0, GID_LENGTH);
            int seqNumber = ByteUtil.convertToInt(gidTotal, GID_LENGTH);
            currentGID.set(new GID(gid, seqNumber));
            setCurrentGIDForLogger();
        }
    }

    //hands the GID holder to the logging formatter

    private static void setCurrentGIDForLogger() throws ClassNotFoundException, NoSuchFieldException,
            IllegalAccessException {
        Class simpleFomatterClass = GID.class.getClassLoader().loadClass("jeus.util.logging.SimpleFormatter");
        Field field = simpleFomatterClass.getField("GID");
        // Stores the thread-local itself rather than one GID in the formatter's static GID field,
        // so through it the field reaches each thread's own value.
        field.set(null, currentGID);
    }

    /**
     * Returns the current thread's GID in byte array format, or null if
     * no GID is set.
     */
    public static byte[] getCurrentGIDBytes() {
        GID gid = (GID) currentGID.get();
        if (gid == null) {
            return null;
        }
        return gid.toBytes();
    }

    /**
     * increase seqNumber of GID in currentGID by 1
     *
     * @see #increaseSeqNumber(int)
     */
    public static void increaseSeqNumber() {
        if (useGID) {
            increaseSeqNumber(1);
        }
    }

    /**
     * Adds the given increment to the sequence number of the current GID.
     */
    private static void increaseSeqNumber(int increment) {
        GID gid = (GID) currentGID.get();
        if (gid == null) {
            return;
        }
        int seq = gid.getSeqNumber();
        seq += increment;
        gid.setSeqNumber(seq);
    }

    /**
     * Adds one branch unit to the sequence number of the current GID.
     */
    public static void increaseBranchNumber() {
        if (useGID) {
            increaseSeqNumber(BRANCH_UNIT);
        }
    }

    public void setSeqNumber(int newSeq) {
        seqNumber = newSeq;
    }

    @Override
    public String toString() {
        return gidString + seqNumber;
    }

    private static class SynchronizedInt {
        private int value;

        public SynchronizedInt(int initial) {
            value = initial;
        }

        public synchronized void commit(int expected, int change) {
            value = (value == expected) ? change : value;
        }

        public synchronized int increment() {
            return ++value;
        }
    }

    public static void main(String[] args) {
        GID gid = new GID(new int[]{28, 48});
        setCurrentGID(gid);
    }
}
