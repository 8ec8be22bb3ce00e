/*
 * Carries one remote procedure call over a Web T service. The constructor takes a connection from
 * the stub and starts a request holding the function index and name; the put methods append
 * arguments as buffer items under their field keys. invoke makes a synchronous call and hands the
 * connection back, after which the get and ReturnValue methods read results from the same service.
 * Each field key carries its value type in the bits above FBUF_STATUS_FLDNO_SIZE, which
 * getFieldType extracts to choose array and wrapper types. The needed order is construct, put,
 * invoke, then get.
 */
package tmax.webt.rpc;

import java.util.Vector;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtConnection;
import tmax.webt.WebtException;
import tmax.webt.WebtService;

/**
 * One instance serves one call: the service, its connection and returnValue are set up for that
 * call, and nothing here resets them after invoke.
 */
public class TmaxRPCService implements TmaxRPC
{
	private static final short FBUF_TYPE_SIZE = 6;
	private static final short FBUF_STATUS_SIZE = 2;
	private static final short FBUF_FLDNO_SIZE = 24;
	private static final short FBUF_STATUS_FLDNO_SIZE = 26;

    /**
     * Type codes compared with getFieldType results. FB_CHAR and FB_STRING match no switch case
     * here, so keys of those types add nothing in getConstrainedArray1 and leave returnValue
     * unchanged.
     */
    private static final int FB_CHAR = 1;
    private static final int FB_SHORT = 2;
    private static final int FB_INT = 3;
    private static final int FB_LONG = 4;
    private static final int FB_FLOAT = 5;
    private static final int FB_DOUBLE = 6;
    private static final int FB_STRING = 7;
    private static final int FB_CARRAY = 8;

    /**
     * Taken from the stub in initService and given back only in invoke's finally block.
     */
    private WebtConnection connection;
    private WebtService service;
    /**
     * Holds the call's result: the value read under returnFieldKey, or the TP error code when
     * syncCall fails. It stays null until one of those sets it.
     */
    private Number returnValue;

    private TmaxRPCStub stub;
    private long functionIndex;
    private String functionName;
    /**
     * Zero means the function has no return value, so invoke skips getReturnValue.
     */
    private int returnFieldKey;

    public TmaxRPCService(TmaxRPCStub stub, long index, String name, int returnFieldKey)
    {
        this.stub           = stub;
        this.functionIndex  = index;
        this.functionName   = name;
        this.returnFieldKey = returnFieldKey;
        // Runs at construction, so creating an instance already takes a connection from the stub,
        // and only invoke gives it back.
        initService();
    }

    private void initService()
    {
        connection = stub.getConnection();
        service = new WebtService(stub.getServiceName(), connection);
        // The index and name are added here in the constructor, before any put method can add
        // arguments.
        service.addItem(0x100186A9, functionIndex);
        service.addItem(0x1C0186AF, functionName);
    }

    private int getFieldType(int fieldkey) 
    {
        // The arithmetic shift keeps the bits above bit 26 as the type: key (3 << 26) | 5 gives 3
        // (FB_INT), and (8 << 26) | 5 gives 8 (FB_CARRAY). A key with the sign bit set gives a
        // negative type that no case matches.
        return (fieldkey >> FBUF_STATUS_FLDNO_SIZE);
    }

    public void putPrimitive(int fieldkey, byte input)
        throws WebtBufferException 
    {}

    public void putPrimitive(int fieldkey, short input)
        throws WebtBufferException 
    {
        service.addItem(fieldkey, input);
    }

    public void putPrimitive(int fieldkey, int input)
        throws WebtBufferException 
    {
        service.addItem(fieldkey, input);
    }

    public void putPrimitive(int fieldkey, long input)
        throws WebtBufferException 
    {
        service.addItem(fieldkey, input);
    }

    public void putPrimitive(int fieldkey, float input)
        throws WebtBufferException 
    {
        service.addItem(fieldkey, input);
    }

    public void putPrimitive(int fieldkey, double input)
        throws WebtBufferException 
    {
        service.addItem(fieldkey, input);
    }

    public void putFixedArray1(int fieldkey, byte[] input)
        throws WebtBufferException 
    {
        // A byte array goes in as one item, while the other array types below add one item per
        // element under the same key. Null or empty input adds nothing.
        if (input == null || input.length <= 0) return;
        service.addItem(fieldkey, input);
    }

    public void putFixedArray1(int fieldkey, short[] input)
        throws WebtBufferException 
    {
        if (input == null || input.length <= 0) return;
        for (int i = 0; i < input.length; i++)
            service.addItem(fieldkey, input[i]);
    }

    public void putFixedArray1(int fieldkey, int[] input)
        throws WebtBufferException 
    {
        if (input == null || input.length <= 0) return;
        for (int i = 0; i < input.length; i++)
            service.addItem(fieldkey, input[i]);
    }

    public void putFixedArray1(int fieldkey, long[] input)
        throws WebtBufferException 
    {
        if (input == null || input.length <= 0) return;
        for (int i = 0; i < input.length; i++)
            service.addItem(fieldkey, input[i]);
    }

    public void putFixedArray1(int fieldkey, float[] input)
        throws WebtBufferException 
    {
        if (input == null || input.length <= 0) return;
        for (int i = 0; i < input.length; i++)
            service.addItem(fieldkey, input[i]);
    }

    public void putFixedArray1(int fieldkey, double[] input)
        throws WebtBufferException 
    {
        if (input == null || input.length <= 0) return;
        for (int i = 0; i < input.length; i++)
            service.addItem(fieldkey, input[i]);
    }

    public void putConstrainedArray1(int fieldkey, byte[] input, int n)
        throws WebtBufferException 
    {
        if (input == null || input.length <= 0) return;
        // n is clamped to the input length: with 5 elements, n = 8 sends all 5 bytes and n = 3
        // sends the first 3. A negative n makes new byte[n] throw NegativeArraySizeException.
        if (n > input.length) n = input.length;
        byte[] value = new byte[n];
        System.arraycopy(input, 0, value, 0, n);
        service.addItem(fieldkey, value);
    }

    public void putConstrainedArray1(int fieldkey, short[] input, int n)
        throws WebtBufferException 
    {
        if (input == null || input.length <= 0) return;
        // Same clamp as the byte version, but each of the first n elements is its own item; a
        // negative n adds nothing because the loop does not run.
        if (n > input.length) n = input.length;
        for (int i = 0; i < n; i++)
            service.addItem(fieldkey, input[i]);
    }

    public void putConstrainedArray1(int fieldkey, int[] input, int n)
        throws WebtBufferException 
    {
        if (input == null || input.length <= 0) return;
        if (n > input.length) n = input.length;
        for (int i = 0; i < n; i++)
            service.addItem(fieldkey, input[i]);
    }

    public void putConstrainedArray1(int fieldkey, long[] input, int n)
        throws WebtBufferException 
    {
        if (input == null || input.length <= 0) return;
        if (n > input.length) n = input.length;
        for (int i = 0; i < n; i++)
            service.addItem(fieldkey, input[i]);
    }

    public void putConstrainedArray1(int fieldkey, float[] input, int n)
        throws WebtBufferException 
    {
        if (input == null || input.length <= 0) return;
        if (n > input.length) n = input.length;
        for (int i = 0; i < n; i++)
            service.addItem(fieldkey, input[i]);
    }

    public void putConstrainedArray1(int fieldkey, double[] input, int n)
        throws WebtBufferException 
    {
        if (input == null || input.length <= 0) return;
        if (n > input.length) n = input.length;
        for (int i = 0; i < n; i++)
            service.addItem(fieldkey, input[i]);
    }

    public void putString(int fieldkey, String input)
        throws WebtBufferException 
    {
        if (input == null) return;
        // A null string adds no item rather than an empty one.
        service.addItem(fieldkey, input);
    }

    public void putStringArray(int fieldkey, String[] input)
        throws WebtBufferException 
    {
        if (input == null || input.length <= 0) return;
        for (int i = 0; i < input.length; i++)
            service.addItem(fieldkey, input[i]);
    }

    public void putFixedArray2(int fieldkey, byte[][] input)
        throws WebtBufferException 
    {
        if (input == null || input.length <= 0) return;
        // Each non-null row becomes one byte item and null rows are skipped, so fewer than
        // input.length items may be added.
        for (int i = 0; i < input.length; i++)
            if (input[i] != null)
                service.addItem(fieldkey, input[i]);
    }

    public void putConstrainedArray2(int fieldkey, byte[][] input)
        throws WebtBufferException 
    {
        if (input == null || input.length <= 0) return;
        // Same behaviour as putFixedArray2: the array alone decides how many rows are sent.
        for (int i = 0; i < input.length; i++)
            if (input[i] != null)
                service.addItem(fieldkey, input[i]);
    }

    public void getPrimitive(int fieldkey, byte[] output)
        throws WebtBufferException 
    {}

    public void getPrimitive(int fieldkey, short[] output)
        throws WebtBufferException 
    {
        if (output == null || output.length <= 0) return;
        // Only output[0] is written. If no value comes back, it keeps whatever the caller put
        // there, so callers can preset a default.
        Short value = (Short) service.getShort(fieldkey);
        if (value != null) 
            output[0] = value.shortValue();
    }

    public void getPrimitive(int fieldkey, int[] output)
        throws WebtBufferException 
    {
        if (output == null || output.length <= 0) return;
        Integer value = (Integer) service.getInteger(fieldkey);
        if (value != null) 
            output[0] = value.intValue();
    }

    public void getPrimitive(int fieldkey, long[] output)
        throws WebtBufferException 
    {
        if (output == null || output.length <= 0) return;
        Long value = (Long) service.getLong(fieldkey);
        if (value != null) 
            output[0] = value.longValue();
    }

    public void getPrimitive(int fieldkey, float[] output)
        throws WebtBufferException 
    {
        if (output == null || output.length <= 0) return;
        Float value = (Float) service.getFloat(fieldkey);
        if (value != null) 
            output[0] = value.floatValue();
    }

    public void getPrimitive(int fieldkey, double[] output)
        throws WebtBufferException 
    {
        if (output == null || output.length <= 0) return;
        Double value = (Double) service.getDouble(fieldkey);
        if (value != null) 
            output[0] = value.doubleValue();
    }

    public void getFixedArray1(int fieldkey, byte[] output)
        throws WebtBufferException 
    {
        if (output == null || output.length <= 0) return;
        byte[] value = (byte[]) service.getBytes(fieldkey);
        if (value == null || value.length <= 0) return;
        // Copies the shorter of the two lengths: a 10-byte output and a 4-byte value copy 4 bytes
        // and leave the last 6 unchanged.
        int len = (output.length > value.length) ? value.length : output.length;
        System.arraycopy(value, 0, output, 0, len);
    }

    public void getFixedArray1(int fieldkey, short[] output)
        throws WebtBufferException 
    {
        if (output == null || output.length <= 0) return;
        // getShort is called once per slot with the same key, so the output length sets how many
        // reads are made. A null result leaves that slot unchanged.
        for (int i = 0; i < output.length; i++) {
            Short value = (Short) service.getShort(fieldkey);
            if (value != null)
                output[i] = value.shortValue();
        }
    }

    public void getFixedArray1(int fieldkey, int[] output)
        throws WebtBufferException 
    {
        if (output == null || output.length <= 0) return;
        for (int i = 0; i < output.length; i++) {
            Integer value = (Integer) service.getInteger(fieldkey);
            if (value != null)
                output[i] = value.intValue();
        }
    }

    public void getFixedArray1(int fieldkey, long[] output)
        throws WebtBufferException 
    {
        if (output == null || output.length <= 0) return;
        for (int i = 0; i < output.length; i++) {
            Long value = (Long) service.getLong(fieldkey);
            if (value != null)
                output[i] = value.longValue();
        }
    }

    public void getFixedArray1(int fieldkey, float[] output)
        throws WebtBufferException 
    {
        if (output == null || output.length <= 0) return;
        for (int i = 0; i < output.length; i++) {
            Float value = (Float) service.getFloat(fieldkey);
            if (value != null)
                output[i] = value.floatValue();
        }
    }

    public void getFixedArray1(int fieldkey, double[] output)
        throws WebtBufferException 
    {
        if (output == null || output.length <= 0) return;
        for (int i = 0; i < output.length; i++) {
            Double value = (Double) service.getDouble(fieldkey);
            if (value != null)
                output[i] = value.doubleValue();
        }
    }

    public void getConstrainedArray1(int fieldkey, Vector output, int n)
        throws WebtBufferException 
    {
        if (output == null) return;
        if (n <= 0) return;
        // The key's type bits choose the element type: type 3 with n = 4 reads into a new int[4]
        // and appends that array as one Vector element. FB_CARRAY ignores n and appends the byte
        // array from a single read, if it is not null. Other types append nothing.
        int type = getFieldType(fieldkey);
        switch (type)
        {
            case FB_SHORT:
                short[] sarray = new short[n]; 
                getFixedArray1(fieldkey, sarray);
                output.addElement(sarray);
                break;
            case FB_INT:
                int[] iarray = new int[n]; 
                getFixedArray1(fieldkey, iarray);
                output.addElement(iarray);
                break;
            case FB_LONG:
                long[] larray = new long[n]; 
                getFixedArray1(fieldkey, larray);
                output.addElement(larray);
                break;
            case FB_FLOAT:
                float[] farray = new float[n]; 
                getFixedArray1(fieldkey, farray);
                output.addElement(farray);
                break;
            case FB_DOUBLE:
                double[] darray = new double[n]; 
                getFixedArray1(fieldkey, darray);
                output.addElement(darray);
                break;
            case FB_CARRAY:
                byte[] barray = (byte[]) service.getBytes(fieldkey);
                if (barray != null) 
                    output.addElement(barray);
                break;
            default:
                break;
        }
    }

    public void getString(int fieldkey, String[] output)
        throws WebtException 
    {
        if (output == null || output.length < 1) return;
        // Only output[0] is written, and it becomes null when getString returns null.
        output[0] = (String) service.getString(fieldkey);
    }

    public void getFixedArray2(int fieldkey, byte[][] output)
        throws WebtException 
    {
        if (output == null || output.length < 1) return;
        // Each row is filled by the byte getFixedArray1, so a null row is skipped and no row gets
        // more bytes than its own length.
        for (int i = 0; i < output.length; i++)
            getFixedArray1(fieldkey, output[i]);
    }

    public void getConstrainedArray2(int fieldkey, Vector output, int n, int m)
        throws WebtException 
    {
        if (output == null) return;
        if (n <= 0) return;
        if (m <= 0) return;
        // Builds an n-by-m byte matrix and fills each row from one getBytes read, truncated to m.
        // The whole matrix is then appended as one Vector element; shorter values leave the rest
        // of their row zero.
        byte value[][] = new byte[n][m];
        for (int i = 0; i < value.length; i++) {
            getFixedArray1(fieldkey, value[i]);
        }
        output.addElement(value);
    }

    public void getStringArray(int fieldkey, Vector output)
        throws WebtException 
    {
        if (output == null) return;
        // Reads strings for the key and appends each one. The loop's only exit is a null from
        // getString.
        for (;;) {
            String value = (String) service.getString(fieldkey);
            if (value == null) return;
            output.addElement(value);
        }
    }

    public void getSQLSelectAll(int fieldkey, Vector output)
        throws WebtException 
    {}

    public void invoke()
        throws WebtException 
    {
        // On a negative status the TP error code becomes the return value, and the connection goes
        // back to the stub however the call ends.
        try {
            // syncCall sends the request and waits for the reply; a negative status marks failure.
            int status = service.syncCall();
            if (status < 0) {
                // Stored as an Integer, so any of the ReturnValue methods can read the error code
                // after the caller catches the exception.
                returnValue = new Integer(service.getTPError());
                throw new WebtException("RPC tpcall failed " + service.getTPErrorMessage());
            }
            if (returnFieldKey != 0)
                getReturnValue();
        } finally {
            stub.putConnection(connection);
        }
    }

    private void getReturnValue()
    {
        // Only the five numeric types are read. For any other type returnValue keeps its previous
        // value, which is null after a first successful call.
        int type = getFieldType(returnFieldKey);
        switch (type) {
            case FB_SHORT:
                returnValue = (Short) service.getShort(returnFieldKey);
                break;
            case FB_INT:
                returnValue = (Integer) service.getInteger(returnFieldKey);
                break;
            case FB_LONG:
                returnValue = (Long) service.getLong(returnFieldKey);
                break;
            case FB_FLOAT:
                returnValue = (Float) service.getFloat(returnFieldKey);
                break;
            case FB_DOUBLE:
                returnValue = (Double) service.getDouble(returnFieldKey);
                break;
            default:
                break;
        }
    }

    public byte byteReturnValue()
    {
        // Needs returnValue set by invoke; if it is still null this throws NullPointerException.
        // Narrowing follows Number rules, so an Integer 300 gives byte 44.
        return returnValue.byteValue();
    }

    public short shortReturnValue()
    {
        return returnValue.shortValue();
    }

    public int intReturnValue()
    {
        // intValue truncates, so a Double 2.9 returned by the function gives 2 here.
        return returnValue.intValue();
    }

    public long longReturnValue()
    {
        return returnValue.longValue();
    }

    public float floatReturnValue()
    {
        return returnValue.floatValue();
    }

    public double doubleReturnValue()
    {
        return returnValue.doubleValue();
    }

    public WebtService getService()
    {
        // Exposes the request and reply buffer for reading or adding items outside the typed
        // methods.
        return service;
    }
}
