/*
 * Helpers for fixed-width byte fields. They truncate strings to a byte limit, test fields for
 * blanks, and build service names from a product id and a function name. They also pack a DID into
 * the top byte of an int, with a FUNCQ value in the low bits.
 */
package tmax.webt.te;

import java.text.DecimalFormat;

public class TEUtil
{
	private static DecimalFormat svcnameFormat = new DecimalFormat("'p'0000'_'");
	
	public static byte[] toBytes(String  src, int max)
	{
		if(src == null)
			return null;
		byte[] buf;
		int len;
		byte[] srcBytes = src.getBytes();
		// Truncation counts bytes in the platform charset, not characters: "ABCDEF" with max 4
		// yields the bytes of "ABCD".
		len = max > srcBytes.length ? srcBytes.length : max;

		// scans up to the first space; the result is not used
		for(int i=0; i < len; i++)
		{
			if(srcBytes[i] == ' ')
			{
				break;
			}
		}

		buf = new byte[len];
		System.arraycopy(srcBytes, 0, buf, 0, len);
		return buf;
	}

	public static boolean isAllSpace(String value, int len)
	{
		byte buf[];
		int count;

		if(value == null) return true;
		buf = value.getBytes();
		// Only the first len bytes are checked, so a null or empty value, or len <= 0, counts as
		// all spaces.
		count = buf.length > len ? len : buf.length;
		for(int i = 0; i < count; i++)
		{
			if(buf[i] != ' ') return false;
		}
		return true;
	}

	public static String makeServiceName(int prodId,byte funcname[])
	{
		String prefix;
		// DecimalFormat is not thread-safe, so the shared instance formats under its own lock;
		// prodId 7 gives "p0007_".
		synchronized(svcnameFormat)
		{
			prefix = svcnameFormat.format(prodId);
		}
		String name = new String(funcname);
		return prefix + name;
	}
	
	
	public static int makeDIDFUNCQ(int did, int funcq)
	{
		// For example, did 3 and funcq 5 give 0x03000005; getDIDFromDIDFUNCQ gets 3 back only
		// while funcq stays within 0..0xFFFFFF.
		return (did << 24) + funcq;
	}

	public static int getDIDFromDIDFUNCQ(int didfuncq)
	{
		return didfuncq >> 24;
	}	
}
