/*
 * Drives the address book through the MIDlet's own screens under the headless emulator, checking
 * add, edit, validation, delete and storage across a restart. Every test begins in fresh(), which
 * empties the book, drops the master password and passes the registration gate, so each test
 * starts on the entry form of an empty book. The helpers choose commands by priority, type into
 * form fields and report each change as the phone would, and read the stored record directly. The
 * static app is reassigned after a restart, because a new controller replaces the old one.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The address book jobs, through the screens MainMenuController shows. */
public class AddressBookTest
{
	static MainMenuController app;

	@Before
	public void startWithEmptyBook() throws Exception
	{
		fresh();
	}

	/** An empty address book and no master password, behind the licence gate. */
	static void fresh() throws Exception
	{
		// boot returns at once once Main.app exists, so the emulator starts once per JVM and this
		// reset clears what earlier tests left behind.
		MidletTestSupport.boot();
		app = Main.app;
		app.addressStore.clear();
		app.settingsStore.remove(MainMenuController.ENTER_PASS_KEY);
		app.masterKey = "";
		app.cachedKey = null;
		app.listIndex = 0;
		app.checkRegistration(2);
	}

	/** The alert's text, or null when none is shown; the alert is dismissed. */
	static String alert() throws InterruptedException
	{
		Displayable d = null;
		// The alert is shown asynchronously, so this polls up to 100 times at 20 ms, about two
		// seconds, before deciding no alert came.
		for (int i = 0; i < 100 && !((d = Display.getDisplay(Main.midlet).getCurrent()) instanceof Alert); i++)
			Thread.sleep(20);
		if (!(d instanceof Alert))
			return null;
		// Showing the form again dismisses the alert. Later choose calls wait for their
		// displayable to be current, so they would stall without this.
		Main.show(Main.mainDisplay);
		return ((Alert) d).getString();
	}

	/** Types into the entry form's text fields (null leaves one alone), as the phone reports it. */
	static void type(String... texts)
	{
		Form form = (Form) Main.mainDisplay;
		for (int i = 0; i < texts.length; i++)
			if (texts[i] != null)
			{
				((TextField) form.get(i)).setString(texts[i]);
				// setString does not notify the listener, so the change is reported by hand. The
				// controller then decides whether Save appears.
				app.itemStateChanged(form.get(i));
			}
	}

	static boolean hasSave() throws Exception
	{
		// Priority 6 is Save on the entry form. The edit test shows that Save is present only
		// while a field differs from the stored entry.
		return MidletTestSupport.command(Main.mainDisplay, 6) != null;
	}

	/** From the address book (or the empty book's form): New, fields, Save. */
	static void add(String host, String password, String desc) throws Exception
	{
		// The empty book already shows the entry form. Only from the list is New (priority 4)
		// needed.
		if (app.currentScreen == MainMenuController.SCREEN_MAIN)
			MidletTestSupport.choose(Main.mainDisplay, 4);
		type(host, password, desc);
		MidletTestSupport.choose(Main.mainDisplay, 6);
	}

	static List book()
	{
		// Asserting the screen first makes a refused save fail here as a screen mismatch, not as a
		// ClassCastException on the cast below.
		assertEquals(MainMenuController.SCREEN_MAIN, app.currentScreen);
		return (List) Main.mainDisplay;
	}

	/** Quit and start again: a new controller reads the record stores, its splash then checks. */
	static void restart(int firstScreen) throws Exception
	{
		Main.app = null;
		Main.ensureInit();
		// The new controller starts asynchronously, so the test waits up to 10 s for its first
		// screen before taking it as app.
		MidletTestSupport.waitFor(() -> Main.app.currentScreen == firstScreen, 10000);
		app = Main.app;
	}

	static byte[] rawBook() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(MainMenuController.ADDRESS_BOOK_KEY, false);
		try
		{
			// false makes opening fail if the store is missing; the book is read from record 1.
			return rs.getRecord(1);
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	/** True when the bytes hold the text as one or as two bytes a character. */
	static boolean holds(byte[] data, String text)
	{
		// ISO-8859-1 maps each byte to one char, so a byte search becomes a string search; the
		// second form catches the text as Utils.stringToBytes encodes it.
		String raw = new String(data, ISO_8859_1);
		return raw.contains(text) || raw.contains(new String(Utils.stringToBytes(text), ISO_8859_1));
	}

	@Test
	public void addTwoThenEditOneMovesItToTheTop() throws Exception
	{
		assertEquals(MainMenuController.SCREEN_ENTRY, app.currentScreen);
		add("127.0.0.1:5901", "secret", "Office");
		add("home.lan", "pw2", "Home");
		// The newest entry goes to the top, so Home precedes Office.
		assertEquals("Home (home.lan)", book().getString(0));
		assertEquals("Office (127.0.0.1:5901)", book().getString(1));

		book().setSelectedIndex(1, true);
		MidletTestSupport.choose(book(), 2);
		Form form = (Form) Main.mainDisplay;
		assertEquals("127.0.0.1:5901", ((TextField) form.get(0)).getString());
		assertEquals("secret", ((TextField) form.get(1)).getString());
		assertFalse(hasSave());
		type(null, null, "Work");
		assertTrue(hasSave());
		// Restoring the stored description removes Save again.
		type(null, null, "Office");
		assertFalse(hasSave());
		type(null, "secret2", "Work");
		MidletTestSupport.choose(form, 6);

		assertEquals(2, book().size());
		assertEquals("Work (127.0.0.1:5901)", book().getString(0));
		// The edited entry moves to index 0 and stays selected.
		assertEquals(0, book().getSelectedIndex());
		MidletTestSupport.choose(book(), 2);
		assertEquals("secret2", ((TextField) ((Form) Main.mainDisplay).get(1)).getString());
	}

	@Test
	public void emptyHostAndBadPortAreRefused() throws Exception
	{
		add("", "pw", "Nothing");
		assertEquals(MainMenuController.strings.get("CannotSave"), alert());
		add("example.lan:0", "pw", "Zero");
		// Ports 0 and 65536 are refused with an alert that starts with the address; 65535 is
		// accepted. The form stays open, so only the host field is retyped.
		assertTrue(alert().startsWith("example.lan:0"));
		type("example.lan:65536");
		MidletTestSupport.choose(Main.mainDisplay, 6);
		assertTrue(alert().startsWith("example.lan:65536"));
		assertEquals(MainMenuController.SCREEN_ENTRY, app.currentScreen);
		assertEquals(0, app.addressStore.entryList.size());
		type("example.lan:65535");
		MidletTestSupport.choose(Main.mainDisplay, 6);
		assertEquals("Zero (example.lan:65535)", book().getString(0));
	}

	@Test
	public void deleteAsksFirst() throws Exception
	{
		add("a.lan", "", "A");
		add("b.lan", "", "B");
		book().setSelectedIndex(1, true);
		// Priority 5 asks on the info screen; 3 there cancels and 6 confirms. Index 1 is A,
		// because B was added last.
		MidletTestSupport.choose(book(), 5);
		assertEquals(MainMenuController.SCREEN_INFO, app.currentScreen);
		MidletTestSupport.choose(Main.mainDisplay, 3);
		assertEquals(2, book().size());
		book().setSelectedIndex(1, true);
		MidletTestSupport.choose(book(), 5);
		MidletTestSupport.choose(Main.mainDisplay, 6);
		assertEquals(1, book().size());
		assertEquals("B (b.lan)", book().getString(0));
	}

	@Test
	public void entriesSurviveARestartEncrypted() throws Exception
	{
		add("10.1.2.3:5900", "topsecret", "Lab");
		// The new controller opens on the registration screen, so the gate is passed again before
		// reading the book.
		restart(MainMenuController.SCREEN_REGISTER);
		app.checkRegistration(2);
		assertEquals("Lab (10.1.2.3:5900)", book().getString(0));
		byte[] raw = rawBook();
		// The description is stored readable, but neither the host nor the password appears in
		// either encoding.
		assertTrue(holds(raw, "Lab"));
		assertFalse(holds(raw, "10.1.2.3"));
		assertFalse(holds(raw, "topsecret"));
	}
}
