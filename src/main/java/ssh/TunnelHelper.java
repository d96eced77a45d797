package ssh;

import java.lang.reflect.Method;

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
	public static void init() throws Exception
	{
		ClassLoader loader = TunnelHelper.class.getClassLoader();
		Method keep;
		try
		{
			// Only MicroEmulator's loader has this method, so its absence tells the two
			// environments apart. Looking it up by reflection keeps MicroEmulator out of the
			// compile-time dependencies.
			keep = loader.getClass().getMethod("disableClassPreporcessing", String.class);
		} catch (NoSuchMethodException e)
		{
			// not under MicroEmulator
			return;
		}
		// A JSch class the tunnel starts naming directly has to be added to this list.
		String[] names = { "JSch", "JSchException", "Session", "Channel", "ChannelDirectTCPIP", "Proxy", "SocketFactory" };
		for (int i = 0; i < names.length; i++)
			keep.invoke(loader, new Object[] { "com.jcraft.jsch." + names[i] });
	}
}
