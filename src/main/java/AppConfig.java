import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The splash screen with the version: shown when created, it ends once ready is set and
 * showMillis has passed, or at a key press or tap. At start it hands on to the registration
 * check, opened by About it returns to the address book.
 */
public class AppConfig extends Canvas implements Runnable
{
	// only the first and the last entry, the two registration servers, are read
	public static String[]	hosts			= { "sar1.regserver.example", "", "", "", "sar2.regserver.example" };

	/**
	 * Counted from the moment run starts; a key press or tap before then still has to wait for
	 * ready and Main.app.
	 */
	public long				showMillis		= 2000L;

	public boolean			ready			= false;

	private boolean			dismissed		= false;

	private boolean			atStart;

	public AppConfig()
	{
		// Main.app is still unset while the controller that creates the start splash is built.
		atStart = Main.app == null;
		Main.show(this);
		// The wait runs on its own thread, so the constructor returns and the UI thread can paint
		// and deliver key events.
		new Thread(this).start();
	}

	public void run()
	{
		long shownAt = System.currentTimeMillis();

		try
		{
			// Ends only when ready is set, Main.app exists, and either a key or tap came or
			// showMillis has passed since shownAt.
			while (!ready || Main.app == null || !dismissed && System.currentTimeMillis() - shownAt < showMillis)
			{
				Thread.sleep(100);
			}
		}
		catch (InterruptedException e)
		{
		}

		if (atStart)
		{
			Main.app.checkRegistration(-1);
		}
		else
		{
			Main.app.showScreen(MainMenuController.SCREEN_MAIN);
		}
	}

	protected void paint(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		g.setFont(font);
		g.drawString(MainMenuController.VERSION, getWidth() / 2, (getHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	protected void keyPressed(int keyCode)
	{
		dismissed = true;
	}

	protected void pointerPressed(int x, int y)
	{
		dismissed = true;
	}
}
