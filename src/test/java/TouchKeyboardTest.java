import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The touch keyboard in a session with a test RFB server (400x300 desktop), the stylus taps given
 * to the canvas as the phone gives them. The tests run in order on one session; the last one opens
 * a second session on a wider screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchKeyboardTest
{
	static RfbTestServer rfb;

	/** The x of the last pointer event the server got. */
	static int lastX;

	/** Extended keys {x, y in the panel, keysym}: Esc, Tab, Enter, Backspace, arrows, PgUp/PgDown, Home/End, Del, Ins. */
	static final int[][] SMALL = { { 9, 6, 65307 }, { 9, 14, 65289 }, { 94, 14, 65293 }, { 94, 6, 65288 }, { 115, 24, 65362 },
			{ 115, 32, 65364 }, { 107, 32, 65361 }, { 123, 32, 65363 }, { 123, 6, 65365 }, { 123, 14, 65366 }, { 115, 6, 65360 },
			{ 115, 14, 65367 }, { 107, 14, 65535 }, { 107, 6, 65379 } };
	/**
	 * The same keys as SMALL in the same order, placed for the wider screen of the last test.
	 */
	static final int[][] LARGE = { { 13, 9, 65307 }, { 13, 22, 65289 }, { 121, 22, 65293 }, { 121, 9, 65288 }, { 159, 37, 65362 },
			{ 159, 50, 65364 }, { 145, 50, 65361 }, { 173, 50, 65363 }, { 173, 9, 65365 }, { 173, 22, 65366 }, { 159, 9, 65360 },
			{ 159, 22, 65367 }, { 145, 22, 65535 }, { 145, 9, 65379 } };
	/** F1 to F12: x of each, y of the row */
	static final int[] SMALL_F = { 23, 6, 33, 6, 41, 6, 49, 6, 57, 6, 65, 6, 73, 6, 81, 6, 57, 14, 65, 14, 73, 14, 81, 14 };
	static final int[] LARGE_F = { 32, 9, 45, 9, 58, 9, 71, 9, 84, 9, 97, 9, 32, 22, 45, 22, 58, 22, 71, 22, 84, 22, 97, 22 };

	@Test
	public void aFirstTapShowsTheKeyboardWhoseKeysReachTheServer() throws Exception
	{
		rfb = new RfbTestServer(400, 300, "t");
		connect();
		final ScreenCanvas c = Main.canvas;
		// The emulated display is 176 pixels wide, which gives the 400x300 desktop a scale.
		assertEquals(176, c.displayWidth);
		// The first tap turns stylus mode on and brings up the keyboard; what it sends is dropped
		// by the log() below.
		tap(40, 40);
		assertTrue(Main.app.settingsStore.getBoolean("STYLUS"));
		laidOut();
		log();

		// keyboard at the bottom right (140, 182): the centre key clicks in mouse mode
		tap(158, 201);
		// A press and a release at 200,150, the centre of the 400x300 desktop.
		assertEquals("[p1 200 150, p0 200 150]", log());

		// zoomed, the direction keys pan a quarter screen
		c.keyPressed('8');
		// '8' zooms; the arrow keys are tapped only once they are shown.
		MidletTestSupport.waitFor(new MidletTestSupport.Condition()
		{
			public boolean holds() throws Exception
			{
				return c.zoomMode == 1 && !keyboard().arrowsHidden;
			}
		}, 5000);
		tap(147, 201);
		log();
		int left = lastX;
		tap(168, 201);
		log();
		// A quarter of the 176-pixel screen: 176 / 4 = 44 desktop pixels between the two
		// positions.
		assertEquals(44, lastX - left);

		// in scroll mode the centre key zooms out, as Enter does there
		c.keyPressed('*');
		// '*' switches to scroll mode, viewMode 1.
		assertEquals(1, c.viewMode);
		tap(158, 201);
		MidletTestSupport.waitFor(new MidletTestSupport.Condition()
		{
			public boolean holds()
			{
				return c.zoomMode == 0;
			}
		}, 5000);
		log();

		// the panel toggle opens the extended keys at the left of the keyboard (panel at 13, 182)
		tap(146, 213);
		laidOut();
		// Each extended key and F key gives a press and then a release of its keysym.
		assertEquals(typeAll(SMALL, SMALL_F, 13, 182), log());
	}

	@Test
	public void bModifiersStayHeldUntilTappedAgain() throws Exception
	{
		tap(13 + 94, 182 + 32);
		tap(13 + 87, 182 + 24);
		tap(13 + 80, 182 + 32);
		// Each modifier sends only its press. The Esc tapped next goes to the server with them
		// held, and a second tap on each releases it.
		assertEquals("[k1 65507, k1 65505, k1 65513]", log());
		tap(13 + 9, 182 + 6);
		tap(13 + 94, 182 + 32);
		tap(13 + 87, 182 + 24);
		tap(13 + 80, 182 + 32);
		assertEquals("[k1 65307, k0 65307, k0 65507, k0 65505, k0 65513]", log());
	}

	@Test
	public void cOutsideTapsMoveOrClickAndDraggingKeepsTheKeyboardOnScreen() throws Exception
	{
		// cursor mode: a tap moves the cursor there
		tap(44, 55);
		// The tap point is scaled to desktop coordinates; 88,110 below maps to the centre 200,150.
		assertEquals("[p0 100 75]", log());
		// the cursor mode key switches it off without clicking; then a tap clicks there
		tap(13 + 9, 182 + 28);
		assertEquals("[]", log());
		tap(88, 110);
		assertEquals("[p1 200 150, p0 200 150]", log());

		// dragging the keyboard by a key moves it and sends nothing
		drag(158, 201, 158, 101);
		assertEquals("[]", log());
		// After the drag 100 pixels up, the panel has moved with the keyboard, so Esc is now at y
		// 82 + 6.
		tap(13 + 9, 82 + 6);
		assertEquals("[k1 65307, k0 65307]", log());
		// past the top edge it stops at the edge
		drag(22, 88, 22, -100);
		// Dragged above the top, the panel stops at y 0, so Esc is at y 6.
		tap(13 + 9, 6);
		assertEquals("[k1 65307, k0 65307]", log());
	}

	@Test
	public void dTappingAnItemOfTheHashMenuSelectsIt() throws Exception
	{
		Main.canvas.keyPressed('#');
		final Field f = TouchKeyboard.class.getDeclaredField("regions");
		f.setAccessible(true);
		MidletTestSupport.waitFor(new MidletTestSupport.Condition()
		{
			public boolean holds() throws Exception
			{
				Vector v = (Vector) f.get(keyboard());
				return v != null && v.size() > 3;
			}
		}, 5000);
		// items: Direct ON, #, Enter, Esc, ...
		Region esc = (Region) ((Vector) f.get(keyboard())).elementAt(3);
		// The x of the region is taken from endValue.
		tap(esc.endValue + esc.width / 2, esc.y + esc.height / 2);
		assertEquals("[k1 65307, k0 65307]", log());
		assertFalse(Main.canvas.historyVisible);
	}

	@Test
	public void eAWiderScreenHasTheLargeLayoutRememberedFromTheLastSession() throws Exception
	{
		// The command of priority 20 disconnects.
		Main.canvas.commandAction(new Command("", Command.ITEM, 20), Main.canvas);
		MidletTestSupport.waitFor(new MidletTestSupport.Condition()
		{
			public boolean holds()
			{
				return Main.canvas == null && Main.app.currentScreen == MainMenuController.SCREEN_MAIN
						&& !MidletTestSupport.sessionThreadAlive();
			}
		}, 5000);
		org.microemu.device.impl.DeviceDisplayImpl d = (org.microemu.device.impl.DeviceDisplayImpl) org.microemu.device.DeviceFactory.getDevice()
				.getDeviceDisplay();
		// The display is widened while no session is open, so the next session reads the new
		// width.
		d.setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, 240, 320));
		MidletTestSupport.choose(Main.mainDisplay, 1);
		MidletTestSupport.choose(Main.mainDisplay, 3);
		waitForCanvas();
		assertEquals(240, Main.canvas.displayWidth);
		// The keyboard is there with no first tap, because stylus mode was kept in the settings
		// from the last session.
		assertNotNull(keyboard());
		laidOut();
		log();
		// keyboard 60x60 at the bottom right of the desktop shown (240x300): (180, 240); the
		// toggle opens the wide panel at (0, 240)
		tap(190, 291);
		laidOut();
		assertEquals(typeAll(LARGE, LARGE_F, 0, 240), log());
	}

	/** The events since the last call, once the canvas worker has sent what was queued (it runs every 250 ms). */
	static String log() throws Exception
	{
		List<String> got = rfb.take(0);
		for (String e : got)
			if (e.startsWith("p"))
				lastX = Integer.parseInt(e.split(" ")[1]);
		return got.toString();
	}

	/** Taps every key of the tables; returns what the server should have got. */
	static String typeAll(int[][] keys, int[] f, int x, int y)
	{
		List<String> sent = new ArrayList<String>();
		for (int i = 0; i < keys.length + 12; i++)
		{
			// The F keys' keysyms count up from 65470, one for each of F1 to F12.
			int k = i < keys.length ? keys[i][2] : 65470 + i - keys.length;
			if (i < keys.length)
				tap(x + keys[i][0], y + keys[i][1]);
			else
				tap(x + f[2 * (i - keys.length)], y + f[2 * (i - keys.length) + 1]);
			sent.add("k1 " + k);
			sent.add("k0 " + k);
		}
		return sent.toString();
	}

	static TouchKeyboard keyboard() throws Exception
	{
		Field f = ScreenCanvas.class.getDeclaredField("touchKeyboard");
		f.setAccessible(true);
		return (TouchKeyboard) f.get(Main.canvas);
	}

	/** Waits until the canvas has painted the keyboard in its current state. */
	static void laidOut() throws Exception
	{
		MidletTestSupport.waitFor(new MidletTestSupport.Condition()
		{
			public boolean holds() throws Exception
			{
				TouchKeyboard k = keyboard();
				// Laid out means the first release is past and the keyboard has caught up with the
				// canvas's view mode and its own expanded state.
				return k != null && !k.awaitingFirstRelease && k.lastViewMode == Main.canvas.viewMode && k.wasExpanded == k.expanded;
			}
		}, 5000);
	}

	static void tap(int x, int y)
	{
		Main.canvas.pointerPressed(x, y);
		Main.canvas.pointerReleased(x, y);
	}

	static void drag(int x, int y, int x2, int y2)
	{
		Main.canvas.pointerPressed(x, y);
		Main.canvas.pointerDragged(x2, y2);
		Main.canvas.pointerReleased(x2, y2);
	}

	/** From behind the licence gate: a new address for the server, then Connect. */
	static void connect() throws Exception
	{
		MidletTestSupport.boot();
		Main.app.checkRegistration(2);
		Form entry = (Form) Main.mainDisplay;
		((TextField) entry.get(0)).setString("127.0.0.1:" + rfb.port());
		((TextField) entry.get(1)).setString("x");
		Main.app.itemStateChanged(entry.get(0));
		MidletTestSupport.choose(entry, 6);
		MidletTestSupport.choose(Main.mainDisplay, 1);
		MidletTestSupport.choose(Main.mainDisplay, 3);
		waitForCanvas();
	}

	static void waitForCanvas() throws Exception
	{
		MidletTestSupport.waitFor(new MidletTestSupport.Condition()
		{
			public boolean holds()
			{
				return Main.canvas != null && Main.canvas.desktopReady;
			}
		}, 10000);
	}
}
