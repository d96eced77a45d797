/*
 * Drives the MIDlet's Setup, Traffic and Exit screens through the lcdui objects the emulator
 * shows. Each test reaches the address book through addressBook, then fires commands with
 * MidletTestSupport.choose, or with select, which hands a List's own select command to its
 * listener the way the phone's select key does. Results are read back from Main.mainDisplay,
 * Main.app's fields and its settingsStore. All tests share one running MIDlet, so they run in name
 * order, and the exit test, whose Yes destroys the MIDlet, is named to sort last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Setup (keys, list menu), Traffic and Exit. The exit test runs last: "Yes" ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupTest
{
	@Test
	public void keysBindTheNextFreeKeyAndClear() throws Exception
	{
		// Command 8 opens the Setup list; its row 1 is the Keys list, which has one row for each
		// action id from -2 to 1, so row i belongs to action i - 2.
		MidletTestSupport.choose(addressBook(), 8);
		select(Main.mainDisplay, 1);
		List keys = (List) Main.mainDisplay;
		assertEquals(4, keys.size());
		for (int i = 0; i < 4; i++)
			assertTrue(keys.getString(i).startsWith(KeyInfoCanvas.formatKey(MainMenuController.KEYS_PREFIX + (i - 2))));

		// Select: a direction key is refused, the soft key is bound
		KeyInfoCanvas canvas = open(0);
		// Key code -1 is refused: the key screen stays shown and nothing is stored.
		canvas.keyPressed(-1);
		assertSame(canvas, Main.mainDisplay);
		// Row 0 is action -2, so -7 is stored under KEYS_PREFIX + "-2", and the Keys list returns
		// with the code in brackets.
		canvas.keyPressed(-7);
		assertEquals(-7, stored(-2));
		assertTrue(((List) Main.mainDisplay).getString(0).endsWith("[-7]"));
		// Row 3 is action 1; binding '*' here sets up the refusal tested on the Menu row below.
		open(3).keyPressed('*');
		assertEquals('*', stored(1));

		// Menu: keys bound to Select and Backspace are refused, 0 leaves without binding
		canvas = open(1);
		// Row 1 is action -1: -7 is now taken by action -2 and '*' by action 1, so both are
		// refused and the key screen stays.
		canvas.keyPressed(-7);
		canvas.keyPressed('*');
		assertSame(canvas, Main.mainDisplay);
		// '0' leaves without storing anything: action -1 still reads 0, and the four-row Keys list
		// is back.
		canvas.keyPressed('0');
		assertEquals(0, stored(-1));
		assertEquals(4, ((List) Main.mainDisplay).size());

		// an action may take its own key again; Clear removes the binding
		open(0).keyPressed(-7);
		// Action -2 already holds -7, and binding it again is accepted rather than refused as a
		// duplicate.
		assertEquals(-7, stored(-2));
		((List) Main.mainDisplay).setSelectedIndex(0, true);
		// With row 0 selected, command 4 clears it: the stored code drops to 0 and the row loses
		// its bracketed code.
		MidletTestSupport.choose(Main.mainDisplay, 4);
		assertEquals(0, stored(-2));
		assertFalse(((List) Main.mainDisplay).getString(0).endsWith("]"));
	}

	@Test
	public void listMenuGathersTheCommandsBehindSelect() throws Exception
	{
		// sonyFlag is static and outlives this test, so finally resets it for the tests that
		// follow.
		try
		{
			MidletTestSupport.choose(addressBook(), 8);
			// Setup row 5 is a form: option 0 of its choice group 2, saved with command 6, turns
			// on sonyFlag.
			select(Main.mainDisplay, 5);
			((ChoiceGroup) ((Form) Main.mainDisplay).get(2)).setSelectedIndex(0, true);
			MidletTestSupport.choose(Main.mainDisplay, 6);
			assertTrue(MainMenuController.sonyFlag);

			// Setup keeps the phone's menu, so its rows still open: its Back is not gathered
			MidletTestSupport.choose(Main.mainDisplay, 9);
			// With the flag set, command 9 still leaves Setup and returns to the main screen.
			assertEquals(MainMenuController.SCREEN_MAIN, Main.app.currentScreen);

			Displayable book = Main.mainDisplay;
			// The address book now has no command 7 of its own. Command 0 carries the Select
			// label, and choosing it shows a List of the gathered commands; row finds a row there
			// by its label.
			assertNull(MidletTestSupport.command(book, 7));
			assertEquals(MainMenuController.strings.get(MainMenuController.SELECT_KEY), MidletTestSupport.command(book, 0).getLabel());
			MidletTestSupport.choose(book, 0);
			// Choosing the Traffic row runs that command as if it had been chosen directly, so the
			// screen becomes SCREEN_STATS.
			select(Main.mainDisplay, row(MainMenuController.TRAFFIC_KEY));
			assertEquals(MainMenuController.SCREEN_STATS, Main.app.currentScreen);

			// a command that comes back (the exit question's other answer) finds the list and its menu
			MidletTestSupport.choose(Main.mainDisplay, 10);
			// book is read again, since the Displayable shown after command 10 need not be the one
			// held before.
			book = Main.mainDisplay;
			MidletTestSupport.choose(book, 0);
			select(Main.mainDisplay, row(MainMenuController.EXIT_KEY));
			// Command 127 (Exit) answered with 3 returns to the same book. Its Select must still
			// open a CommandMenu list, and the row labelled by strings' "L4" entry leaves that
			// book shown.
			MidletTestSupport.choose(Main.mainDisplay, 3);
			assertSame(book, Main.mainDisplay);
			MidletTestSupport.choose(book, 0);
			assertTrue(listener(Main.mainDisplay) instanceof CommandMenu);
			select(Main.mainDisplay, row("L4"));
			assertSame(book, Main.mainDisplay);
		}
		finally
		{
			MainMenuController.sonyFlag = false;
		}
	}

	@Test
	public void removingByPriorityTakesEveryGatheredMatch() throws Exception
	{
		// boot comes first so CommandMenu's static state exists before reflection swaps its static
		// commands Vector for one holding priorities 3, 3, 4, 3.
		MidletTestSupport.boot();
		Field f = CommandMenu.class.getDeclaredField("commands");
		f.setAccessible(true);
		Vector gathered = new Vector();
		for (int priority : new int[] { 3, 3, 4, 3 })
			gathered.addElement(new Command("", Command.ITEM, priority));
		// The old Vector is kept and put back in finally, so later tests see the gathered commands
		// unchanged.
		Object before = f.get(null);
		f.set(null, gathered);
		try
		{
			// With 3, 3, 4, 3, a loop that moved on after each removal would skip the second 3. A
			// size of 1, holding the 4, shows that every match went.
			CommandMenu.removeCommandsByPriority(3);
			assertEquals(1, gathered.size());
			assertEquals(4, ((Command) gathered.elementAt(0)).getPriority());
		}
		finally
		{
			f.set(null, before);
		}
	}

	@Test
	public void trafficTotalsGrowAfterASessionAndClear() throws Exception
	{
		// RFB 3.3 without authentication, a 16x16 desktop named "x", then message 255: 42 bytes in all
		RfbTestServer server = new RfbTestServer(16, 16, "x");
		// The client reads 42 bytes in all. That is the 12-byte version, the 4-byte security type,
		// 4 bytes of size, the 16-byte pixel format, the 4-byte name length, the 1-byte name "x",
		// and this 1 byte: 12 + 4 + 4 + 16 + 4 + 1 + 1.
		server.afterInit = new byte[] { (byte) 255 };

		// Command 4 opens the new-address form; field 0 takes host and port, field 1 the password,
		// and command 6 saves the entry.
		MidletTestSupport.choose(addressBook(), 4);
		Form entry = (Form) Main.mainDisplay;
		((TextField) entry.get(0)).setString("127.0.0.1:" + server.port());
		((TextField) entry.get(1)).setString("x");
		Main.app.itemStateChanged(entry.get(0));
		MidletTestSupport.choose(entry, 6);

		final KeyValueStore settings = Main.app.settingsStore;
		// The stored totals start at 1000 in and 500 out, so the session's own counts can be told
		// apart once they are added.
		settings.putInt(MainMenuController.INCOMING_KEY, 1000);
		settings.putInt(MainMenuController.OUTGOING_KEY, 500);
		// Selecting the saved entry (row 0) and choosing command 3 starts the session.
		select(Main.mainDisplay, 0);
		MidletTestSupport.choose(Main.mainDisplay, 3);
		MidletTestSupport.waitFor(new MidletTestSupport.Condition()
		{
			public boolean holds()
			{
				// Both conditions matter: a changed incoming total shows the counts were written,
				// and a dead session thread shows the session ended.
				return settings.getInt(MainMenuController.INCOMING_KEY) != 1000 && !MidletTestSupport.sessionThreadAlive();
			}
		}, 15000);
		server.close();

		// In: 42 for the session, 1000 + 42 = 1042 stored. Out: whatever the client sent (over 20
		// bytes), added to 500.
		assertEquals(42, MainMenuController.trafficIn);
		assertTrue(MainMenuController.trafficOut > 20);
		assertEquals(1042, settings.getInt(MainMenuController.INCOMING_KEY));
		assertEquals(500 + MainMenuController.trafficOut, settings.getInt(MainMenuController.OUTGOING_KEY));

		// Command 7 opens Traffic. Its first item must show both 1042 and 42 in Utils.formatSize's
		// form; command 6 there then zeroes both stored totals and both session counters.
		MidletTestSupport.choose(addressBook(), 7);
		String shown = ((StringItem) ((Form) Main.mainDisplay).get(0)).getText();
		assertTrue(shown, shown.indexOf(Utils.formatSize(1042)) != -1 && shown.indexOf(Utils.formatSize(42)) != -1);
		MidletTestSupport.choose(Main.mainDisplay, 6);
		assertEquals(0, settings.getInt(MainMenuController.INCOMING_KEY) + settings.getInt(MainMenuController.OUTGOING_KEY)
				+ MainMenuController.trafficIn + MainMenuController.trafficOut);
		shown = ((StringItem) ((Form) Main.mainDisplay).get(0)).getText();
		assertEquals(-1, shown.indexOf(Utils.formatSize(42)));
	}

	@Test
	public void zExitAsksFirstAndYesLeaves() throws Exception
	{
		Displayable book = addressBook();
		// Command 127 asks the exit question; answer 3 returns to the book, with the app as its
		// listener and the MIDlet still running.
		MidletTestSupport.choose(book, 127);
		MidletTestSupport.choose(Main.mainDisplay, 3);
		assertSame(book, Main.mainDisplay);
		assertSame(Main.app, listener(book));
		assertNotNull(org.microemu.MIDletBridge.getMIDletContext(Main.midlet));

		MidletTestSupport.choose(book, 127);
		// Answer 4 is Yes: the host destroys the MIDlet, so it has no MIDlet context any more.
		MidletTestSupport.choose(Main.mainDisplay, 4);
		// the host has destroyed the MIDlet (it runs its own launcher now)
		assertNull(org.microemu.MIDletBridge.getMIDletContext(Main.midlet));
	}

	/** The address book, reached from behind the licence gate. */
	private static Displayable addressBook() throws Exception
	{
		MidletTestSupport.boot();
		Main.app.checkRegistration(2);
		// checkRegistration(2) can leave the entry screen shown; command 9 cancels it to the empty
		// address book, so callers always start from SCREEN_MAIN.
		if (Main.app.currentScreen == MainMenuController.SCREEN_ENTRY)
			MidletTestSupport.choose(Main.mainDisplay, 9);
		assertEquals(MainMenuController.SCREEN_MAIN, Main.app.currentScreen);
		return Main.mainDisplay;
	}

	/** Chooses a row of the shown Keys list: its key screen. */
	private static KeyInfoCanvas open(int row) throws Exception
	{
		select(Main.mainDisplay, row);
		return (KeyInfoCanvas) Main.mainDisplay;
	}

	private static int stored(int action)
	{
		// Reads the code bound to an action id; the tests expect 0 where nothing is bound.
		return Main.app.settingsStore.getInt(MainMenuController.KEYS_PREFIX + action);
	}

	private static int row(String key)
	{
		// Matches rows against the localized string for key, so the lookup holds in any language;
		// a missing row fails with the key's name.
		List l = (List) Main.mainDisplay;
		for (int i = 0; i < l.size(); i++)
			if (l.getString(i).equals(MainMenuController.strings.get(key)))
				return i;
		throw new AssertionError(key + " not in the menu");
	}

	private static CommandListener listener(Displayable d) throws Exception
	{
		// Displayable has no public getter for its listener, so the emulator's getCommandListener
		// is called through reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		return (CommandListener) m.invoke(d);
	}

	/** Selects a row of an implicit List as the phone's select key does: the list's select command. */
	private static void select(Displayable d, int row) throws Exception
	{
		((List) d).setSelectedIndex(row, true);
		// selCommand is the emulator's field holding the List's select command; it is read by
		// reflection because it is not public.
		Field f = List.class.getDeclaredField("selCommand");
		f.setAccessible(true);
		listener(d).commandAction((Command) f.get(d), d);
	}
}
