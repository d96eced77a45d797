package ssh;

import org.microemu.app.classloader.MIDletClassLoader;

/**
 * One-time setup for the SSH library under MicroEmulator.
 */
public class TunnelHelper
{
	/**
	 * MicroEmulator's MIDlet class loader rewrites the classes it loads, and the
	 * rewritten JSch calls emulator methods that do not exist: the JSch classes the
	 * tunnel names are left to the system class loader, which then loads the rest.
	 */
	public static void init()
	{
		ClassLoader loader = TunnelHelper.class.getClassLoader();
		if (loader instanceof MIDletClassLoader)
		{
			String[] names = { "JSch", "JSchException", "Session", "Channel", "ChannelDirectTCPIP", "Proxy", "SocketFactory" };
			for (int i = 0; i < names.length; i++)
				((MIDletClassLoader) loader).disableClassPreporcessing("com.jcraft.jsch." + names[i]);
		}
	}
}
