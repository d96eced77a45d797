import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one MainMenuController, whose splash screen starts the registration
 * check, and keeps the screens that are shown.
 */
public class Main extends MIDlet
{
	public static Main midlet = null;

	public static MainMenuController app = null;

	public static ScreenCanvas canvas = null;

	public static VncClient client = null;

	public static Displayable savedDisplay = null;

	public static Displayable mainDisplay = null;

	public static Displayable alertDisplay = null;

	public static boolean fullScreenRequested = false;

	protected void startApp()
	{
		midlet = this;

		// startApp runs again after every resume from pause, so the locale and controller are set
		// up only on the first start.
		if (app == null)
		{
			MainMenuController.localeSuffix = LocaleCodes.getLocale();
			ensureInit();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		finishSession();
	}

	public static void ensureInit()
	{
		// A second call keeps the existing controller, so its splash and registration check run
		// only once.
		if (app == null)
		{
			app = new MainMenuController(midlet);
		}
	}

	public static void show(Displayable d)
	{
		// mainDisplay is the screen showAlert returns to when it is given no next screen.
		mainDisplay = d;
		Display.getDisplay(midlet).setCurrent(d);
	}

	// the caller sets the focus itself, on the Display returned
	public static Display display(Displayable d, Alert alert, Item focus)
	{
		if (alert != null)
		{
			mainDisplay = d;
			Display.getDisplay(midlet).setCurrent(alert, d);
		}
		else
		{
			show(d);
		}
		return Display.getDisplay(midlet);
	}

	public static void showAlert(Displayable next, String title, String text)
	{
		Alert alert = new Alert(title, text, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);

		// With no next screen given, the alert closes back onto the screen last shown through show
		// or display.
		if (next == null)
		{
			next = mainDisplay;
		}
		display(next, alert, null);
	}

	public static void clearAlert()
	{
		savedDisplay = null;
		alertDisplay = null;
	}

	public static void exitApp()
	{
		// notifyDestroyed does not call destroyApp itself, so the session is finished here first.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	public static void finishSession()
	{
		if (canvas != null)
		{
			canvas.finished = true;
		}
		if (client != null)
		{
			// closes the connection, which a failed handshake or a lost session leaves open
			client.run();
		}
		// Both references are cleared even when one was already null, so the next session starts
		// from nothing.
		canvas = null;
		client = null;
	}
}
