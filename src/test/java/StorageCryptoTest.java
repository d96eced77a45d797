/*
 * Drives the master password job through the MIDlet's screens, then checks the key-value store,
 * raw record access, the field cipher and its MD5, RC4 and hex parts against known answers. The
 * tests share one MIDlet through the static Main.app. Crypto tests clear app.cachedKey before each
 * crypt call whose password differs and again at the end, so no derived key leaks into the next
 * call or test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The master password job, then the storage and cipher rules the address book rests on. */
public class StorageCryptoTest
{
	static final String PASS_KEY = MainMenuController.ENTER_PASS_KEY;

	// Ends with Reset settings, which leaves the MIDlet: the other tests here need no screen.
	@Test
	public void masterPasswordGuardsTheStartAndResetKeepsLicence() throws Exception
	{
		AddressBookTest.fresh();
		AddressBookTest.add("10.9.9.9", "vncpw", "Box");
		byte[] before = AddressBookTest.rawBook();
		openMasterPassword();
		// The two entries differ, so saving must be refused with the NotMatch alert and leave the
		// stored password empty.
		AddressBookTest.type("m4ster", "m4stex");
		MidletTestSupport.choose(Main.mainDisplay, 6);
		assertEquals(MainMenuController.strings.get("NotMatch"), AddressBookTest.alert());
		assertEquals("", Main.app.settingsStore.getString(PASS_KEY));
		AddressBookTest.type(null, "m4ster");
		MidletTestSupport.choose(Main.mainDisplay, 6);
		// Once both entries match, the store holds a 32-character value rather than the six typed
		// characters. The raw address book bytes also change, since the entries are encrypted
		// again under the new key.
		assertEquals(32, Main.app.settingsStore.getString(PASS_KEY).length());
		assertFalse(Arrays.equals(before, AddressBookTest.rawBook()));

		// After a restart the info screen asks for the password: a wrong one raises an alert and
		// keeps that screen, and the right one moves on to registration.
		AddressBookTest.restart(MainMenuController.SCREEN_INFO);
		AddressBookTest.type(null, "wrong");
		MidletTestSupport.choose(Main.mainDisplay, 3);
		assertNotNull(AddressBookTest.alert());
		assertEquals(MainMenuController.SCREEN_INFO, Main.app.currentScreen);
		AddressBookTest.type(null, "m4ster");
		MidletTestSupport.choose(Main.mainDisplay, 3);
		assertEquals(MainMenuController.SCREEN_REGISTER, Main.app.currentScreen);
		Main.app.checkRegistration(2);
		// Row 0 of the book and the password field of its entry read back decrypted, so the master
		// key derived at login opens the entries.
		assertEquals("Box (10.9.9.9)", AddressBookTest.book().getString(0));
		MidletTestSupport.choose(Main.mainDisplay, 2);
		assertEquals("vncpw", ((TextField) ((Form) Main.mainDisplay).get(1)).getString());

		Main.app.settingsStore.putString(MainMenuController.EMPTY_TEXT_C, "licence");
		Main.app.checkRegistration(-1);
		// The first choice of command 6 still leaves one entry; only the second resets. Fresh
		// KeyValueStore objects then read back from storage an empty password, the licence value
		// kept, and an empty book.
		MidletTestSupport.choose(Main.mainDisplay, 5);
		MidletTestSupport.choose(Main.mainDisplay, 6);
		assertEquals(1, Main.app.addressStore.entryList.size());
		MidletTestSupport.choose(Main.mainDisplay, 6);
		KeyValueStore settings = new KeyValueStore(MainMenuController.SETUP_KEY, 0);
		assertEquals("", settings.getString(PASS_KEY));
		assertEquals("licence", settings.getString(MainMenuController.EMPTY_TEXT_C));
		assertEquals(0, new KeyValueStore(MainMenuController.ADDRESS_BOOK_KEY, 0).entryList.size());
	}

	/** From the address book: Setup, its first row. */
	static void openMasterPassword() throws Exception
	{
		// Command 8 of the address book opens Setup, and selecting row 0 opens the master password
		// form.
		MidletTestSupport.choose(Main.mainDisplay, 8);
		List setup = (List) Main.mainDisplay;
		setup.setSelectedIndex(0, true);
		Main.app.commandAction(List.SELECT_COMMAND, setup);
	}

	@Test
	public void aPasswordSetOnAnEmptyBookKeysTheEntriesAddedAfter() throws Exception
	{
		AddressBookTest.fresh();
		AddressBookTest.add("a.lan", "", "A");
		// Commands 5 and then 6 on the book remove its only entry, so the password below is set
		// while no entry exists.
		MidletTestSupport.choose(AddressBookTest.book(), 5);
		MidletTestSupport.choose(Main.mainDisplay, 6);
		// the book is empty now: a password set here must key the entries added after
		openMasterPassword();
		AddressBookTest.type("m4ster", "m4ster");
		MidletTestSupport.choose(Main.mainDisplay, 6);
		Main.app.checkRegistration(2);
		AddressBookTest.add("b.lan", "", "B");
		MainMenuController app = Main.app;
		String stored = app.addressStore.getString((String) app.addressStore.entryList.elementAt(0));
		app.cachedKey = null;
		// Token 0 of the stored entry is its host. It must decrypt with the new password, so
		// entries added after the change are keyed by it.
		assertEquals("b.lan", app.crypt(Utils.getTokenAt(0, stored), "m4ster", false));
		app.cachedKey = null;
	}

	@Test
	public void storeKeepsTheMostRecentFirstWithinItsLimit() throws Exception
	{
		MidletTestSupport.boot();
		// A store of at most 3 entries. Each put with a null key takes the next number as its key
		// and goes to the front, so a, b, c give keys 2, 1, 0, newest first.
		KeyValueStore s = new KeyValueStore("order", 3);
		s.putString(null, "a");
		s.putString(null, "b");
		s.putString(null, "c");
		assertEquals(Arrays.asList("2", "1", "0"), s.entryList);
		// A null value only moves key 0 to the front and keeps its value a. Writing B under key 2
		// then changes the value but not the order.
		s.putString("0", null);
		assertEquals(Arrays.asList("0", "2", "1"), s.entryList);
		assertEquals("a", s.getString("0"));
		s.putString("2", "B");
		assertEquals(Arrays.asList("0", "2", "1"), s.entryList);
		// A fourth new entry takes key 3 and pushes out the oldest, 1. Reading it then gives an
		// empty string and 0 rather than an error.
		s.putString(null, "d");
		assertEquals(Arrays.asList("3", "0", "2"), s.entryList);
		assertEquals("", s.getString("1"));
		assertEquals(0, s.getInt("1"));
		s.remove("0");
		// A second store of the same name reads back what the first wrote, showing that remove and
		// clear are kept in storage.
		KeyValueStore again = new KeyValueStore("order", 3);
		assertEquals(Arrays.asList("3", "2"), again.entryList);
		assertEquals("B", again.getString("2"));
		s.clear();
		assertEquals(0, new KeyValueStore("order", 3).entryList.size());
	}

	@Test
	public void recordAccessReadsWritesAndDeletes() throws Exception
	{
		MidletTestSupport.boot();
		// Mode 1 reads a record, giving null when there is none. Mode 0 writes, replacing any
		// earlier bytes, and mode 3 deletes.
		assertNull(KeyValueStore.access(4711, 1, null));
		KeyValueStore.access(4711, 0, new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, KeyValueStore.access(4711, 1, null));
		KeyValueStore.access(4711, 0, new byte[] { 9 });
		assertArrayEquals(new byte[] { 9 }, KeyValueStore.access(4711, 1, null));
		KeyValueStore.access(4711, 3, null);
		assertNull(KeyValueStore.access(4711, 1, null));
	}

	@Test
	public void cryptRoundTripsWithAndWithoutMasterPassword() throws Exception
	{
		MidletTestSupport.boot();
		MainMenuController app = Main.app;
		String text = "host.lan:5901 \u00fc\u20ac";
		app.cachedKey = null;
		String bundled = app.crypt(text, "", true);
		// With the empty password the bundled key is used, and each character becomes four in the
		// output. The 16 characters here, including ü and €, give 64.
		assertEquals(text.length() * 4, bundled.length());
		assertEquals(text, app.crypt(bundled, "", false));
		app.cachedKey = null;
		String keyed = app.crypt(text, "pw", true);
		assertNotEquals(bundled, keyed);
		assertEquals(text, app.crypt(keyed, "pw", false));
		app.cachedKey = null;
		// A wrong password yields different text rather than an exception.
		assertNotEquals(text, app.crypt(keyed, "other", false));
		app.cachedKey = null;
	}

	// Host, password and the security settings are encrypted; the other fields stay as they are.
	@Test
	public void changingThePasswordReencryptsEveryEntryField() throws Exception
	{
		MidletTestSupport.boot();
		MainMenuController app = Main.app;
		// An entry is its fields joined by prefixWithLength in order. getTokenAt(i) returns field
		// i, and only host, password and the security settings, flagged true here, are encrypted.
		String[] fields = { "h.lan:5900", "vncpw", "Desc", "3", "gw.lan user pw", "1", "24" };
		boolean[] secret = { true, true, false, false, true, false, false };
		String entry = "";
		app.cachedKey = null;
		for (int i = 0; i < fields.length; i++)
			entry = Utils.prefixWithLength(secret[i] ? app.crypt(fields[i], "old", true) : fields[i], entry);
		app.addressStore.clear();
		app.addressStore.putString(null, entry);

		app.masterKey = "new";
		// The entries are decrypted with the old password and encrypted again with masterKey, set
		// just before. Afterwards the secret fields open with new and the plain ones are
		// unchanged.
		app.reencodeEntries("old");
		app.cachedKey = null;
		String stored = app.addressStore.getString((String) app.addressStore.entryList.elementAt(0));
		for (int i = 0; i < fields.length; i++)
			assertEquals(fields[i], secret[i] ? app.crypt(Utils.getTokenAt(i, stored), "new", false)
					: Utils.getTokenAt(i, stored));
		// masterKey and the cached key are static-visible app state, so they are put back for the
		// tests that follow.
		app.masterKey = "";
		app.cachedKey = null;
	}

	@Test
	public void md5MatchesRfc1321AndEveryPaddingLength() throws Exception
	{
		String[][] vectors = { { "", "d41d8cd98f00b204e9800998ecf8427e" }, { "a", "0cc175b9c0f1b6a831c399e269772661" },
				{ "abc", "900150983cd24fb0d6963f7d28e17f72" }, { "message digest", "f96b697d7cb7938d525a2f31aaf161d0" },
				{ "abcdefghijklmnopqrstuvwxyz", "c3fcd3d76192e4007dfb496cca67e13b" },
				{ "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", "d174ab98d277d9f5a5611c2c9f419d9f" },
				{ "12345678901234567890123456789012345678901234567890123456789012345678901234567890",
						"57edf4a22be3c955ac49da2e2107b67a" } };
		HashDigest md5 = new HashDigest();
		for (String[] v : vectors)
			assertEquals(v[0], v[1], HexCodec.encode(md5.digest(v[0].getBytes("ISO-8859-1"), v[0].length())));

		// fed in pieces of 1..5 bytes, across the 55/56/64-byte padding edges
		byte[] data = new byte[200];
		for (int n = 0; n < data.length; n++)
		{
			data[n] = (byte) (n * 37);
			md5.reset();
			// Pieces of 1 + off % 5 bytes: offsets 0, 1, 3, 7, 10, 11 take 1, 2, 4, 3, 1, 2 bytes.
			// The last piece is cut to n, and each length is checked against the JDK's MD5 after
			// reset.
			for (int off = 0; off < n; off += 1 + off % 5)
				md5.update(data, off, Math.min(1 + off % 5, n - off));
			assertArrayEquals("length " + n, MessageDigest.getInstance("MD5").digest(Arrays.copyOf(data, n)),
					md5.digest());
		}
	}

	@Test
	public void rc4MatchesPublishedVectorsAcrossCalls() throws Exception
	{
		String[][] vectors = { { "Key", "Plaintext", "bbf316e8d940af0ad3" }, { "Wiki", "pedia", "1021bf0420" },
				{ "Secret", "Attack at dawn", "4543cb48deea40ac797757fb1333" } };
		for (String[] v : vectors)
		{
			// Each vector needs a fresh cipher, because process carries the keystream on from call
			// to call.
			StreamCipher rc4 = new StreamCipher();
			rc4.init(v[0].getBytes("ISO-8859-1"));
			assertEquals(v[2], HexCodec.encode(rc4.process(v[1].getBytes("ISO-8859-1"))));
		}
		// RFC 6229, 40-bit key 0102030405, keystream bytes 0..31 in two calls
		StreamCipher rc4 = new StreamCipher();
		rc4.init(new byte[] { 1, 2, 3, 4, 5 });
		// The second call of 16 zero bytes gives keystream bytes 16 to 31, so the state must
		// continue rather than restart.
		assertEquals("b2396305f03dc027ccc3524a0a1118a8", HexCodec.encode(rc4.process(new byte[16])));
		assertEquals("6982944f18fc82d589c403a47a0d0919", HexCodec.encode(rc4.process(new byte[16])));
		// Both a null and an empty key must be refused with CipherException.
		for (byte[] key : new byte[][] { null, {} })
			try
			{
				new StreamCipher().init(key);
				fail("no CipherException for " + Arrays.toString(key));
			}
			catch (CipherException expected)
			{
			}
	}

	@Test
	public void hexDecodeRefusesBadInput() throws Exception
	{
		byte[] bytes = { 0, 0x7f, (byte) 0x80, (byte) 0xff };
		// encode writes lowercase pairs, and decode returns the same bytes.
		assertEquals("007f80ff", HexCodec.encode(bytes));
		assertArrayEquals(bytes, HexCodec.decode("007f80ff"));
		// Odd length, a non-hex digit in either place, a sign and a leading space must each throw
		// CipherException.
		for (String bad : new String[] { "abc", "0g", "g0", "-1", " 1" })
			try
			{
				HexCodec.decode(bad);
				fail("decoded " + bad);
			}
			catch (CipherException expected)
			{
			}
	}
}
