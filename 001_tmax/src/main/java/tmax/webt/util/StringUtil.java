package tmax.webt.util;

/**
 * String helpers for fixed-size wire fields.
 */
public class StringUtil {

	/**
	 * The bytes up to the first NUL (or all of them) as a string.
	 */
	public static String parseString(byte[] bytes) {
		int len = 0;
		while (len < bytes.length && bytes[len] != 0)
			len++;
		return new String(bytes, 0, len);
	}
}
