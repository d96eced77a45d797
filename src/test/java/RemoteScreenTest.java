import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Test;

/** The remote screen jobs, against a small RFB server that records what reaches it. */
public class RemoteScreenTest
{
	/**
	 * W and H are the desktop size the test server reports. MENU_KEY is the key code that connect
	 * binds to action -1, the Menu action.
	 */
	static final int W = 1024, H = 768, MENU_KEY = -6;

	/**
	 * One server is shared by every test in this class. connect creates it on first use and stop
	 * closes it.
	 */
	static RfbTestServer server;

	@AfterClass
	public static void stop() throws Exception
	{
		if (server != null)
			server.close();
	}

	/** Connects to the server from the address book, with this desktop orientation and the full desktop. */
	static ScreenCanvas connect(int rotation) throws Exception
	{
		MidletTestSupport.boot();
		// The server is created only once, so later connects reach the same port. Each connection
		// is served on its own thread.
		if (server == null)
			server = new RfbTestServer(W, H, "desk");
		final MainMenuController app = Main.app;
		// A session from an earlier test is still open. It is ended through its canvas, and the
		// wait needs the canvas gone, the main screen shown and no session thread alive before a
		// new connection starts.
		if (Main.canvas != null)
		{
			Main.canvas.commandAction(new Command("", Command.ITEM, 20), Main.canvas);
			MidletTestSupport.waitFor(new MidletTestSupport.Condition()
			{
				public boolean holds()
				{
					return Main.canvas == null && app.currentScreen == MainMenuController.SCREEN_MAIN
							&& !MidletTestSupport.sessionThreadAlive();
				}
			}, 5000);
		}
		// The orientation is stored before connecting because the first paints set the view up
		// from it.
		app.settingsStore.putInt(MainMenuController.DESK_OR_KEY, rotation);
		app.settingsStore.putInt(MainMenuController.KEYS_PREFIX + "-1", MENU_KEY);
		// With an empty address book, checkRegistration(2) shows the entry form, which the next
		// line casts to Form.
		app.addressStore.clear();
		app.checkRegistration(2);
		Form form = (Form) Main.mainDisplay;
		((TextField) form.get(0)).setString("127.0.0.1:" + server.port());
		((TextField) form.get(1)).setString("pw");
		// MIDP does not call the item state listener for setString made by the application, so the
		// change is reported by hand.
		app.itemStateChanged(form.get(1));
		MidletTestSupport.choose(form, 6);
		MidletTestSupport.choose(Main.mainDisplay, 1);
		MidletTestSupport.choose(Main.mainDisplay, 3);
		MidletTestSupport.waitFor(new MidletTestSupport.Condition()
		{
			public boolean holds()
			{
				return Main.canvas != null && Main.client.framebuffer != null;
			}
		}, 10000);
		// the phone paints the canvas: the first paints set the view up
		paint();
		paint();
		// Zoom mode 0 fits the whole desktop to the canvas, and clicksLandWhereShown's arithmetic
		// depends on it.
		assertEquals(0, Main.canvas.zoomMode);
		// take(0) drains what the client sent while connecting and waits until it goes quiet, so
		// each test sees only its own events.
		server.take(0);
		return Main.canvas;
	}

	static void paint()
	{
		ScreenCanvas c = Main.canvas;
		// This paints into an offscreen image of the canvas size, as the phone's repaint would.
		c.paint(Image.createImage(c.getWidth(), c.getHeight()).getGraphics());
	}

	static void keys(ScreenCanvas c, int... codes)
	{
		for (int code : codes)
		{
			// Each key is followed by a paint, as on the phone, so the menu state is drawn between
			// presses.
			c.keyPressed(code);
			paint();
		}
	}

	@Test
	public void keySequenceRules()
	{
		// Each key gives a pair for down (1, keysym) and a pair for up (0, keysym).
		KeySequence k = new KeySequence();
		// plain characters, Return, a keysym character, F keys as characters
		assertArrayEquals(new int[] { 1, 97, 0, 97, 1, 65293, 0, 65293, 1, 65362, 0, 65362, 1, 65481, 0, 65481 },
				k.toKeyEvents("a\n\uFF52" + (char) 213));
		// named keys in any case, #F01..#F12, an unknown name is plain text
		assertArrayEquals(new int[] { 1, 65307, 0, 65307, 1, 65470, 0, 65470, 1, 65479, 0, 65479, 1, 35, 0, 35, 1, 113, 0, 113 },
				k.toKeyEvents("#esc#F01#f10#q"));
		// modifiers stay down for the next key, then are released; a trailing one is released at the end
		assertArrayEquals(new int[] { 1, 65507, 1, 65513, 1, 120, 0, 120, 0, 65513, 0, 65507, 1, 121, 0, 121, 1, 65505, 0, 65505 },
				k.toKeyEvents("#Ctrl#Altxy#Shift"));
		// A "+" joins names like separate # names. Del gives 65535, and the modifiers are released
		// in the reverse order they were pressed.
		assertArrayEquals(new int[] { 1, 65507, 1, 65513, 1, 65535, 0, 65535, 0, 65513, 0, 65507 }, k.toKeyEvents("#Ctrl+Alt+Del"));
		// the Mac form of a shifted character
		assertArrayEquals(new int[] { 1, 65505, 1, 49, 0, 49, 0, 65505, 1, 49, 0, 49 }, k.toKeyEvents("#shift11"));
	}

	@Test
	public void typedTextReachesServer() throws Exception
	{
		ScreenCanvas c = connect(0);
		c.keyPressed('0');
		TextBox box = (TextBox) Main.mainDisplay;
		// "#Enter" becomes Return (65293). The capital B goes out as keysym 66 with no separate
		// Shift.
		box.setString("aB#Enter");
		MidletTestSupport.choose(box, 2);
		assertEquals(Arrays.asList("k1 97", "k0 97", "k1 66", "k0 66", "k1 65293", "k0 65293"), server.take(6));
		// After sending, the remote screen is shown again.
		assertSame(c, Main.mainDisplay);
		// Set clipboard sends the box's text as the client's cut text
		c.keyPressed('0');
		box = (TextBox) Main.mainDisplay;
		box.setString("clip");
		MidletTestSupport.choose(box, 36);
		assertEquals(Arrays.asList("c clip"), server.take(1));
	}

	@Test
	public void specialKeysMenuCombinesModifierWithDirectKey() throws Exception
	{
		ScreenCanvas c = connect(0);
		// Key codes differ between phones, so the direction code is taken from the canvas.
		int left = c.getKeyCode(Canvas.LEFT);
		// '#' opens the menu along the bottom: Ctrl (fourth from the end), then "Direct ON" (first)
		keys(c, '#', left, left, left, left, '5', '#', '5', 'c');
		// Ctrl is held around the one direct key and released after it.
		assertEquals(Arrays.asList("k1 65507", "k1 99", "k0 99", "k0 65507"), server.take(4));
		keys(c, 'd');
		// The modifier applied to one key only, but direct mode stays on, so 'd' goes out plain.
		assertEquals(Arrays.asList("k1 100", "k0 100"), server.take(2));
	}

	@Test
	public void shortcutListSendsSelectedShortcut() throws Exception
	{
		ScreenCanvas c = connect(0);
		c.keyPressed('4');
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Main.mainDisplay;
		list.setSelectedIndex(1, true);
		MidletTestSupport.choose(list, 1);
		// Row 1 of the shortcut list sends Ctrl held around c.
		assertEquals(Arrays.asList("k1 65507", "k1 99", "k0 99", "k0 65507"), server.take(4));
		assertSame(c, Main.mainDisplay);
	}

	@Test
	public void softKeyMenuChoosesCommands() throws Exception
	{
		ScreenCanvas c = connect(0);
		int down = c.getKeyCode(Canvas.DOWN), fire = c.getKeyCode(Canvas.FIRE);
		// Mouse (the first command) opens its submenu at once; closing it brings the normal menu back
		keys(c, MENU_KEY, fire);
		// inputLocked is true while a menu is open and false once a command has been chosen.
		assertTrue(c.inputLocked);
		keys(c, MENU_KEY, MENU_KEY, fire);
		assertTrue(c.inputLocked);
		// Right click, the third entry
		keys(c, down, down, fire);
		assertFalse(c.inputLocked);
		// Button mask 4 is the right button in RFB. (512, 384) is the centre of 1024x768, where
		// the cursor starts.
		assertEquals(Arrays.asList("p4 512 384", "p0 512 384"), server.take(2));
		// after the choice the menu is the normal one again
		keys(c, MENU_KEY, fire);
		assertTrue(c.inputLocked);
		keys(c, MENU_KEY);
		// The menu key itself sends nothing to the server.
		assertEquals(0, server.take(0).size());
	}

	@Test
	public void clicksLandWhereShown() throws Exception
	{
		// fit: 176x220 shows 1024x768
		final ScreenCanvas c = connect(0);
		// Each axis is scaled on its own: 40 * 1024 / 176 = 232 and 50 * 768 / 220 = 174,
		// truncated.
		assertTrue(c.checkTap(40, 50));
		c.keyPressed('1');
		// the tap moves the cursor there, the key clicks
		assertEquals(Arrays.asList("p0 232 174", "p1 232 174", "p0 232 174"), server.take(3));
		// zoom in around the cursor: 2:1 from the even corner (58, 0)
		c.keyPressed('8');
		MidletTestSupport.waitFor(new MidletTestSupport.Condition()
		{
			public boolean holds()
			{
				// An updateWidth of 352 is twice the 176-pixel canvas width.
				return c.zoomMode == 2 && c.updateWidth == 352;
			}
		}, 5000);
		c.keyPressed('1');
		assertEquals(Arrays.asList("p1 138 100", "p0 138 100"), server.take(2));
		// turned right: the canvas top right corner shows the desktop's (0, 0)
		ScreenCanvas r = connect(1);
		assertTrue(r.checkTap(40, 50));
		r.keyPressed('1');
		// When turned, canvas y gives desktop x and the flipped canvas x gives desktop y: 50 *
		// 1024 / 220 = 232 and (176 - 40) * 768 / 176 = 593.
		assertEquals(Arrays.asList("p0 232 593", "p1 232 593", "p0 232 593"), server.take(3));
	}

	@Test
	public void aWiderCanvasKeepsDrawing() throws Exception
	{
		final ScreenCanvas c = connect(0);
		// "E" is set empty here and must still be empty after zooming at both widths.
		Main.app.settingsStore.putString("E", "");
		// Displayable has no setter for its width, so the field is written directly. The two
		// paints that follow set the view up at the new width.
		Field width = Displayable.class.getDeclaredField("width");
		width.setAccessible(true);
		// zoom in: the 2:1 view is copied in blocks of rows as wide as the canvas; then the phone
		// turns, the canvas is 240 wide, and the view is set up again at that width
		for (int w : new int[] { 176, 240 })
		{
			width.setInt(c, w);
			paint();
			paint();
			c.keyPressed('8');
			MidletTestSupport.waitFor(new MidletTestSupport.Condition()
			{
				public boolean holds()
				{
					return c.zoomMode == 2;
				}
			}, 5000);
		}
		assertEquals("", Main.app.settingsStore.getString("E"));
	}

	@Test
	public void indexedPixelsWithoutColourTableAreTheirIndices()
	{
		ImageBuffer b = new ImageBuffer(4, 4, false);
		b.lookup.packedColors = null;
		// The values 200 to 215 are negative as signed bytes. The expected 205 and up show they
		// are read unsigned.
		for (int i = 0; i < 16; i++)
			b.pixels[i] = (byte) (200 + i);
		int[] out = new int[4];
		b.readUnscaled(out, 1, 1, 2, 2);
		// Pixel (x, y) is index y * 4 + x, so the 2x2 block at (1, 1) is indices 5, 6, 9 and 10.
		assertArrayEquals(new int[] { 205, 206, 209, 210 }, out);
		// halved: the top left pixel of each 2 by 2 block
		out = new int[4];
		b.readHalf(out, 0, 0, 2, 2);
		assertArrayEquals(new int[] { 200, 202, 208, 210 }, out);
		b.outWidth = 2;
		b.outHeight = 2;
		out = new int[4];
		// With a 2x2 output from a 4x4 buffer, the expected values are the same top-left indices
		// as readHalf, not averages.
		b.resampleAverage(out, 0, 0, 2, 2);
		assertArrayEquals(new int[] { 200, 202, 208, 210 }, out);
	}
}
