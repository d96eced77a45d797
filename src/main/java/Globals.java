/**
 * Static values shared across the program; defaultPort starts at 5900, and title and version start
 * empty.
 */
public class Globals
{
	public static String title = "";

	public static String version = "";

	public static int mode;

	public static int defaultPort = 5900;

	public static int state;

	public static int flags = 0;

	public static ScreenCanvas session;
}
