/*
 * Process-wide flag recording whether initialization has run, set and read statically.
 */
package tmax.webt.util;

public class WebtPropertiesInit
{
	private static boolean inited = false;

	public static void setInit(boolean b)
	{
		inited = b;
	}

	public static boolean isInited()
	{
		return inited;
	}
}
