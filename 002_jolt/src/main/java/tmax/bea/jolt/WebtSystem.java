/*
 * Holds the WebtUtil version string, which version() returns and main prints, alongside a numeric
 * VERSION_NUMBER.
 */
package tmax.bea.jolt;

public class WebtSystem
{
	public static final int VERSION_NUMBER = 0x00010000;
		
	public static final String VERSION_STRING = "1.0.0.0";

	public static void main(String[] args) {
		System.out.println("WebtUtil-" + VERSION_STRING);
	}

	/**
	 * WebtUtil 버전을 리턴.
	 * @return String
	 */
	public static String version()
	{
		return VERSION_STRING;
	}
}
