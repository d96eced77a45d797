/*
 * Exercises ShortcutEditor, reached from Setup or built directly. The tests cover its per-platform
 * lists of named key sequences, the add, edit, move and delete screens, the records it saves, and
 * the text forms it turns sequences into. Screens are driven by commands through
 * MidletTestSupport.choose and by a select that hands List.SELECT_COMMAND to the list's listener.
 * fill, text and rows write and read the shown Form or List. Platform p's record is number 10010 +
 * p, as the clearing loop and the reads of 10011 for platform 1 show.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ShortcutEditorTest
{
	/**
	 * Unlike SetupTest's select, this fires the public List.SELECT_COMMAND instead of the list's
	 * own field.
	 */
	private static void select(Displayable d, int row) throws Exception
	{
		((List) d).setSelectedIndex(row, true);
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		((CommandListener) m.invoke(d)).commandAction(List.SELECT_COMMAND, d);
	}

	private static void fill(String name, String keys)
	{
		Form f = (Form) Main.mainDisplay;
		((TextField) f.get(0)).setString(name);
		((TextField) f.get(1)).setString(keys);
	}

	private static String text(int i)
	{
		return ((TextField) ((Form) Main.mainDisplay).get(i)).getString();
	}

	private static String[] rows()
	{
		List l = (List) Main.mainDisplay;
		String[] r = new String[l.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = l.getString(i);
		return r;
	}

	/** Behind the gate: address book, Setup, Shortcuts, Mac; add, edit, move, delete; Back; reload. */
	@Test
	public void editorFromSetupEditsAndKeepsThePlatformsList() throws Exception
	{
		MidletTestSupport.boot();
		// Each platform's record is passed to access with 3 before anything opens, so the lists
		// start from the built-in rows the asserts expect.
		for (int p = 0; p < 3; p++)
			KeyValueStore.access(10010 + p, 3, null);
		Main.app.checkRegistration(2);
		if (Main.app.currentScreen == MainMenuController.SCREEN_ENTRY)
			MidletTestSupport.choose(Main.mainDisplay, 9); // Cancel: the empty address book
		MidletTestSupport.choose(Main.mainDisplay, 8); // Setup
		// Setup's row 4 must be Shortcuts; in the platforms list that follows, row 2 is Mac.
		assertEquals(MainMenuController.strings.get(MainMenuController.SHORTCUTS_KEY), ((List) Main.mainDisplay).getString(4));
		select(Main.mainDisplay, 4);
		ShortcutEditor ed = Main.app.shortcutEditor;
		select(Main.mainDisplay, 2); // Mac
		// A row is the name, the formatted sequence in brackets, then a trailing space; n holds
		// the row count before any edit.
		assertEquals("Undo (Cmd-Z) ", rows()[0]);
		assertEquals("Applications (Cmd-Shift-A) ", rows()[10]);
		int n = rows().length;

		// Add new at row 1, with Add key "Cmd" and F key 5 inserted while editing
		((List) Main.mainDisplay).setSelectedIndex(1, true);
		// Command 2 adds a new entry at the selected row, row 1.
		MidletTestSupport.choose(Main.mainDisplay, 2);
		fill("Spot", "");
		// Command 14 opens a key list whose row 2 is Cmd; choosing it appends "#Cmd" to the
		// sequence field and keeps the typed name.
		MidletTestSupport.choose(Main.mainDisplay, 14);
		assertEquals("Cmd", ((List) Main.mainDisplay).getString(2));
		select(Main.mainDisplay, 2);
		assertEquals("Spot", text(0));
		assertEquals("#Cmd", text(1));
		MidletTestSupport.choose(Main.mainDisplay, 14);
		// Row 18 leads to the F keys; row 4 there gives F05, so rows count from F01. Command 10
		// then saves the entry.
		select(Main.mainDisplay, 18); // F 1-12
		select(Main.mainDisplay, 4);
		MidletTestSupport.choose(Main.mainDisplay, 10);
		// The save inserts at row 1: there is one more row, shown as Spot (Cmd-F05).
		assertEquals(n + 1, rows().length);
		assertEquals("Spot (Cmd-F05) ", rows()[1]);

		// Edit row 1 through the select command; Ctrl+Alt+Del from the key list
		((List) Main.mainDisplay).setSelectedIndex(1, true);
		// Command 4 edits the selected row, and the form returns with the stored name and the raw
		// sequence.
		MidletTestSupport.choose(Main.mainDisplay, 4);
		assertEquals("Spot", text(0));
		assertEquals("#Cmd#F05", text(1));
		// The name has spaces around it and the sequence is empty. Key-list row 0 fills in
		// Ctrl+Alt+Del, and the saved name comes out trimmed.
		fill(" Spot2 ", "");
		MidletTestSupport.choose(Main.mainDisplay, 14);
		select(Main.mainDisplay, 0);
		MidletTestSupport.choose(Main.mainDisplay, 10);
		assertEquals("Spot2 (Ctrl-Alt-Del) ", rows()[1]);

		// Moves: down, to the bottom, up, to the top
		MidletTestSupport.choose(Main.mainDisplay, 8);
		// Commands 8, 12, 6 and 10 move the entry down one, to the bottom, up one and to the top,
		// and the selection follows it. With n + 1 rows, the bottom is index n.
		assertEquals("Spot2 (Ctrl-Alt-Del) ", rows()[2]);
		assertEquals(2, ((List) Main.mainDisplay).getSelectedIndex());
		MidletTestSupport.choose(Main.mainDisplay, 12);
		assertEquals("Spot2 (Ctrl-Alt-Del) ", rows()[n]);
		MidletTestSupport.choose(Main.mainDisplay, 6);
		assertEquals("Spot2 (Ctrl-Alt-Del) ", rows()[n - 1]);
		assertEquals(n - 1, ((List) Main.mainDisplay).getSelectedIndex());
		MidletTestSupport.choose(Main.mainDisplay, 10);
		assertEquals("Spot2 (Ctrl-Alt-Del) ", rows()[0]);
		assertEquals(0, ((List) Main.mainDisplay).getSelectedIndex());

		// Back from the editor and from the delete question changes nothing; Yes deletes
		String[] before = rows();
		// Command 20 on the edit form is Back: the typed "Other" and "y" are dropped, and the list
		// is unchanged.
		MidletTestSupport.choose(Main.mainDisplay, 4);
		fill("Other", "y");
		MidletTestSupport.choose(Main.mainDisplay, 20);
		assertArrayEquals(before, rows());
		((List) Main.mainDisplay).setSelectedIndex(3, true);
		// Command 14 asks about deleting the selected row 3; 20 backs out of the question and 10
		// confirms it.
		MidletTestSupport.choose(Main.mainDisplay, 14);
		MidletTestSupport.choose(Main.mainDisplay, 20);
		assertArrayEquals(before, rows());
		((List) Main.mainDisplay).setSelectedIndex(3, true);
		MidletTestSupport.choose(Main.mainDisplay, 14);
		MidletTestSupport.choose(Main.mainDisplay, 10);
		// After the delete there are n rows again; Spot2 stays on top with Undo under it, and
		// Paste moves up to row 3.
		assertEquals(n, rows().length);
		assertEquals("Undo (Cmd-Z) ", rows()[1]);
		assertEquals("Paste (Cmd-V) ", rows()[3]);
		String[] saved = rows();

		// Back: platforms, then the Setup list with Shortcuts selected
		MidletTestSupport.choose(Main.mainDisplay, 20);
		// Back shows the platforms list with Mac still selected; command 2 there returns to Setup
		// with Shortcuts, row 4, selected.
		assertEquals(2, ((List) Main.mainDisplay).getSelectedIndex());
		MidletTestSupport.choose(Main.mainDisplay, 2);
		assertEquals(MainMenuController.SCREEN_OPTIONS, Main.app.currentScreen);
		assertEquals(4, ((List) Main.mainDisplay).getSelectedIndex());

		// A new editor (as after a restart) reads each platform's own record
		ShortcutEditor again = new ShortcutEditor();
		// A fresh editor loads platform 2 from its record: the top entry holds the trimmed name
		// and the raw sequence. With openedFromRemoteScreen set, it shows the same rows and has a
		// command 1.
		again.setPlatform(2);
		assertEquals("Spot2", again.names.elementAt(0));
		assertEquals("#Ctrl#Alt#Del", again.shortcuts.elementAt(0));
		again.openedFromRemoteScreen = true;
		again.showScreen(ShortcutEditor.MODE_LIST);
		assertArrayEquals(saved, rows());
		assertNotNull(MidletTestSupport.command(Main.mainDisplay, 1));
		again.setPlatform(0);
		// Platform 0's record was emptied at the start and never edited, so it holds the whole
		// WINDOWS_SHORTCUTS table, whose last entry formats as Ctrl-Alt-Del.
		assertEquals(ShortcutEditor.WINDOWS_SHORTCUTS.length, again.names.size());
		assertEquals("Ctrl-Alt-Del", again.codes.lastElement());
	}

	@Test
	public void emptyNameOrShortcutAlertsAndSavesNothing() throws Exception
	{
		MidletTestSupport.boot();
		ShortcutEditor ed = Main.app.shortcutEditor;
		ed.setPlatform(1);
		// Saving platform 1 first gives a stored record to compare byte for byte after the two
		// refused saves.
		ed.saveShortcuts();
		byte[] record = KeyValueStore.access(10011, 1, null);
		ed.showScreen(ShortcutEditor.MODE_LIST);
		String[] before = rows();
		final Display display = Display.getDisplay(Main.midlet);

		// A blank name and an empty sequence. Each save with command 10 must raise an Alert naming
		// that field, followed by the IS_EMPTY text, with the form still current underneath.
		String[][] cases = { { "  ", "#Ctrlq" }, { "Quit", "" } };
		String[] keys = { MainMenuController.SC_NAME_KEY, MainMenuController.KEY_SEQ_KEY };
		for (int i = 0; i < 2; i++)
		{
			ed.showScreen(ShortcutEditor.MODE_LIST);
			MidletTestSupport.choose(Main.mainDisplay, 2);
			Displayable form = Main.mainDisplay;
			fill(cases[i][0], cases[i][1]);
			MidletTestSupport.choose(form, 10);
			// The Alert is polled for up to 2 s rather than checked at once after choose.
			MidletTestSupport.waitFor(new MidletTestSupport.Condition()
			{
				public boolean holds()
				{
					return display.getCurrent() instanceof Alert;
				}
			}, 2000);
			Alert a = (Alert) display.getCurrent();
			assertEquals(MainMenuController.strings.get(keys[i]) + " " + MainMenuController.strings.get(MainMenuController.IS_EMPTY_KEY), a.getString());
			assertSame(form, Main.mainDisplay);
		}
		// Neither the record nor the reloaded rows have changed.
		assertArrayEquals(record, KeyValueStore.access(10011, 1, null));
		ed.setPlatform(1);
		ed.showScreen(ShortcutEditor.MODE_LIST);
		assertArrayEquals(before, rows());
	}

	@Test
	public void formatAndShiftEncodingOfTableForms()
	{
		ShortcutEditor ed = new ShortcutEditor();
		// Names after # become words joined by "-", a lone letter is upper-cased, #f12 becomes F12
		// and plain text stays as it is. In #Ctrl#Shift#Alt#Esc the fourth part shows as "...".
		String[][] formats = {
			{ "#Ctrlz", "Ctrl-Z" }, { "#Ctrl#Ins", "Ctrl-Ins" }, { "#Alt#F04", "Alt-F04" },
			{ "#Ctrl#Shift#Esc", "Ctrl-Shift-Esc" }, { "#Ctrl#Alt#Del", "Ctrl-Alt-Del" },
			{ "#Cmd#Shifta", "Cmd-Shift-A" }, { "#Cmd#Tab", "Cmd-Tab" }, { "#Optx", "Opt-X" },
			{ "#f12", "F12" }, { "ls -la", "ls -la" }, { "#Ctrl#Shift#Alt#Esc", "Ctrl-Shift-Alt-..." } };
		for (int i = 0; i < formats.length; i++)
			assertEquals(formats[i][0], formats[i][1], ed.formatShortcut(formats[i][0]));

		String[][] mac = {
			{ "#Altz", "#Altz" }, { "#Alt#Shifta", "#Alt#Shifta" }, { "#Alt#Tab", "#Alt#Tab" },
			{ "#Ctrl+Alt+Del", "#Ctrl+Alt+Del" }, { "#F05", "#F05" }, { "#ctrlQ", "#Ctrl#shiftq" },
			{ "Hi!", "#shifth" + "i#shift1" }, { "a:b", "a#shift;b" }, { "#x", "#shift3x" } };
		// On a new editor, toShiftEncoding returns the text unchanged.
		assertEquals("Hi!", ed.toShiftEncoding("Hi!"));
		ed.platform = 2;
		// On platform 2 each shifted character becomes #shift before its unshifted key: "H" gives
		// #shifth, "!" gives #shift1, ":" gives #shift; and a literal "#" gives #shift3. #ctrlQ
		// becomes #Ctrl#shiftq, while named keys followed by lower-case letters stay as they are.
		for (int i = 0; i < mac.length; i++)
			assertEquals(mac[i][0], mac[i][1], ed.toShiftEncoding(mac[i][0]));
		// fixSpecialKeys maps the Mac names to the keys sent: #Cmd to #Alt and #Opt to #Ctrl.
		assertEquals("#Alt#Shifta", ed.fixSpecialKeys("#Cmd#Shifta"));
		assertEquals("#Ctrlc", ed.fixSpecialKeys("#Optc"));
	}
}
