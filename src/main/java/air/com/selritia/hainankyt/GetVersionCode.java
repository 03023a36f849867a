/*
 * Prints a fixed version string to standard output and does nothing else.
 */
package air.com.selritia.hainankyt;

public class GetVersionCode
{
	public static void main(String[] args)
	{
		System.out.println("3.8.0");
	}
}
