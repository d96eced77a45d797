import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host and drives its screens
 * the way the phone does: by choosing a displayable's commands.
 */
public class MidletTestSupport
{
	public interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Boots Main as a new user would (empty record stores) and waits for the first screen. */
	public static void boot() throws Exception
	{
		// Later calls reuse the running MIDlet; each test resets the state it needs.
		if (Main.app != null)
			return;
		org.microemu.app.util.MIDletSystemProperties.setProperty("microedition.profiles", "MIDP-2.0");
		// The memory record stores start empty in every JVM. The system class loader makes the
		// Main the tests read the same one the host runs.
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
		waitFor(new Condition()
		{
			public boolean holds()
			{
				// SCREEN_REGISTER is the first screen a new user reaches.
				return Main.app != null && Main.app.currentScreen == MainMenuController.SCREEN_REGISTER;
			}
		}, 10000);
	}

	public static void waitFor(Condition c, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/**
	 * Whether a connection thread is inside MainMenuController.run, which ends on the screen it shows
	 * (a thread just started may not be there yet).
	 */
	public static boolean sessionThreadAlive()
	{
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().equals("MainMenuController") && e.getMethodName().equals("run"))
					return true;
		return false;
	}

	public static Vector commands(Displayable d) throws Exception
	{
		// MIDP has no public getCommands, so the host's Displayable method is reached through
		// reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(d);
	}

	public static Command command(Displayable d, int priority) throws Exception
	{
		Vector v = commands(d);
		// Commands are told apart by priority, used here as an id; the first match wins.
		for (int i = 0; i < v.size(); i++)
			if (((Command) v.elementAt(i)).getPriority() == priority)
				return (Command) v.elementAt(i);
		return null;
	}

	/**
	 * Chooses the command of this priority on the displayable, through its listener, once the
	 * displayable is shown (the host shows screens asynchronously) and has its listener (set after
	 * the screen is shown), as a user would.
	 */
	public static void choose(Displayable d, int priority) throws Exception
	{
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		// Waits up to 1 s (50 × 20 ms) and then goes ahead; if the command is missing, the test
		// still fails below.
		for (int i = 0; i < 50 && (javax.microedition.lcdui.Display.getDisplay(Main.midlet).getCurrent() != d
				|| m.invoke(d) == null); i++)
			Thread.sleep(20);
		Command c = command(d, priority);
		if (c == null)
			throw new AssertionError("no command with priority " + priority + " on " + d);
		((CommandListener) m.invoke(d)).commandAction(c, d);
	}
}
