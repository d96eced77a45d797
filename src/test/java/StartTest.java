/*
 * Boots the MIDlet and checks its first screen, the reading of translated string files, resources
 * that arrive in pieces, and the undoing of Java escapes. Resource files go into r/ on the test
 * class path and are deleted in finally blocks, which also put back the static locale suffix.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startShowsRegistrationScreenWithTrial() throws Exception
	{
		MidletTestSupport.boot();

		assertEquals(MainMenuController.SCREEN_REGISTER, Main.app.currentScreen);
		assertSame(Form.class, Main.mainDisplay.getClass());
		// Command index 5 of the registration form is the one expected to carry the trial label.
		Command trial = MidletTestSupport.command(Main.mainDisplay, 5);
		assertNotNull(trial);
		assertEquals(MainMenuController.strings.get(MainMenuController.TRIAL_KEY), trial.getLabel());
	}

	/** The folder r/ beside the test classes, on the class path as the MIDlet's resources are. */
	static File resources() throws Exception
	{
		// The code source location is the directory the test classes load from, so a file in r/
		// under it is found by a class path lookup.
		File dir = new File(new File(StartTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "r");
		dir.mkdirs();
		return dir;
	}

	@Test
	public void stringsKeepTwoByteCharactersAndTheLastLine() throws Exception
	{
		MidletTestSupport.boot();
		File plain = new File(resources(), "last.txt"), wide = new File(resources(), "wide_th.txt");
		try
		{
			// There is no newline after the last pair, so the last line must be kept without a
			// terminator.
			Files.write(plain.toPath(), "A=x\nB=y".getBytes("ISO-8859-1"));
			assertEquals("y", new LocaleStrings("last", false).get("B"));
			// a translation: two bytes a character after a byte order mark; U+0E0A's low byte is 0x0A
			Files.write(wide.toPath(), "\uFEFFK=\u0E0A\u0E0A\nL=z\n".getBytes("UTF-16LE"));
			// With the suffix th, LocaleStrings("wide") is expected to read the file written as
			// wide_th.txt.
			MainMenuController.localeSuffix = "th";
			LocaleStrings th = new LocaleStrings("wide", false);
			assertEquals("\u0E0A\u0E0A", th.get("K"));
			assertEquals("z", th.get("L"));
		}
		finally
		{
			MainMenuController.localeSuffix = "";
			plain.delete();
			wide.delete();
		}
	}

	@Test
	public void resourcesAndEscapesAreReadWhole() throws Exception
	{
		MidletTestSupport.boot();
		// a resource whose first read returns only part of it, as a packed one may
		final File part = new File(resources(), "part.c");
		// A named pipe made by the POSIX mkfifo tool: the first read sees 990 bytes and the last
		// 10 arrive 300 ms later, so loadResource must keep reading until it has all 1000.
		new ProcessBuilder("mkfifo", part.getPath()).start().waitFor();
		try
		{
			// Opening a pipe for writing blocks until a reader opens it, so the writer needs its
			// own thread.
			RfbTestServer.daemon(() -> {
				try (OutputStream out = new FileOutputStream(part))
				{
					out.write(new byte[990]);
					out.flush();
					Thread.sleep(300);
					out.write(new byte[10]);
				}
				catch (Exception e)
				{
				}
			});
			byte[] data = Utils.loadResource("part", 1000);
			assertNotNull(data);
			assertEquals(1000, data.length);
		}
		finally
		{
			part.delete();
		}
		byte[] escaped = "a\\nb\\tc\\\\d\\u0041e".getBytes("ISO-8859-1");
		assertEquals("a\nb\tc\\dAe", Utils.unescapeJava(escaped, 0, escaped.length));
	}
}
