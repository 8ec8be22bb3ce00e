package tmax.webt.util;

import tmax.webt.io.WebtLogger;

// Utility methods providing diagnostic methods
public class Utility {


	//-------------------- Constants --------------------------

    private static final int DUMP_MAX = 256;


	//-------------------- Public methods ---------------------

    /** Returns hex dump of a byte array */
    public static String getDump(byte[] array) {

        return getDump(array, 0, array.length);
    }

    
    /** Returns hex dump of a byte array */
    public static String getDump(byte[] array, int length) {

        return getDump(array, 0, length);
    }


    /** Returns hex dump of a byte array */
    public static String getDump(byte[] array, int offset, int length) {
        
        StringBuffer buf = new StringBuffer();
        // An offset outside the array gives an empty string. A length running past the end is
        // clipped.
        if( offset < 0 || offset >= array.length )
            return buf.toString();
            
        int target = Math.min(array.length, offset + length);
        for( int i = offset; i < target; i++ ) {
            // & 0xff keeps negative bytes to two digits, e.g. -1 gives "ff". Single digits get a
            // leading 0, so 10 gives "0a".
            String str = Integer.toHexString( array[i] & 0xff );
            buf.append(str.length() == 1 ? "0" : "").append(str).append(' ');
            // A line break follows every 32nd byte counted from offset, but never the last byte.
            if( i < target - 1 && ((i - offset) % 32) == 31 ) buf.append(WebtLogger.ls);
        }
        
        return buf.toString();
    }
    
    /** Returns the given range of a byte array as a string */
    public static String getDumpString(byte[] array, int offset, int length) {
        
        if( offset < 0 || offset >= array.length ){
            return "";
        }
            
        int target = Math.min(array.length, offset + length);
        
        byte[] returnBytes = new byte[Math.max(0, target - offset)];
        
        int pos=0;
        for( int i = offset; i < target; i++ ) {
           returnBytes[pos++] = array[i];
        }
        
        // Decoded with the platform default charset.
        String str = new String ( returnBytes );  

        return str;
    }


    /** Returns hex dump of a byte array, without line breaks */
    public static String getRawDump(byte[] array) {

        return getRawDump(array, 0, array.length);
    }
    
    
    /** Returns hex dump of a byte array, without line breaks */
    private static String getRawDump(byte[] array, int offset, int length) {
        
        StringBuffer buf = new StringBuffer();
        // No offset check here. A negative offset throws.
        for( int i = offset; i < Math.min( array.length, offset + length); i++ ) {
            String str = Integer.toHexString( array[i] & 0xff );
            buf.append(str.length() == 1 ? "0" : "").append(str).append(' ');
        }
        
        return buf.toString();        
    }


    /** Method to get ASCII representation of byte array. */
    public static String getAsciiDump(byte[] array, int start, int length) {
        
		int i, value;
		char c;
		StringBuffer buffer = new StringBuffer(DUMP_MAX);
		StringBuffer ascii = new StringBuffer(16);
		String temp;

		// At most DUMP_MAX (256) bytes are shown. start+to must not pass array.length.
		int to = Math.min(length, DUMP_MAX);

		for (i = 0; i < to; i++) {
			value = array[i+start];
			temp = Integer.toHexString( value & 0xff );
			buffer.append(temp.length() == 1 ? "0" : "").append(temp).append(' ');

			c = (char)value;
			// Characters that are not defined are shown as '-'.
			ascii.append(Character.isDefined(c) ? c : '-');

			if (i % 32 == 31) {
				buffer.append('\t').append(ascii.toString());
				ascii = new StringBuffer(16); 
				buffer.append(WebtLogger.ls);
			}
		}
		
		// Pads before the ASCII column. Example: to=10 adds 23 blank groups, to=32 adds 1, and
		// to=0 adds 33 because -1 % 32 is -1.
		for (i = 0; i < 32 - ((to-1) % 32); i++) {
			buffer.append("   ");
		}
		buffer.append('\t').append(ascii.toString());

		return buffer.toString();
    }
    
    /**
     * String을 max 길이로 잘라서 left align한다. * max의 부족한 부분을 space로 채운다.
     */        
    public static String leftAllign( String arg, int max ) {
        // A null arg throws. Example: ("ab",4) gives "ab  " and ("abcdef",4) gives "abcd". A
        // negative max throws.
        int len = arg.length();
        if( len >= max) {
	        return arg.substring(0,max);
        }
        StringBuffer buffer = new StringBuffer(max);
        buffer.append(arg);
        for(int i=0;i<max-len;i++)	buffer.append(' ');
        return buffer.toString();        
    }
      
	
}
