import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Connections through the RC4 plug-ins (MSRC4Plugin, ARC4Plugin) against the stand-in server in
 * stubs/, one stand-in process per plug-in mode.
 */
public class EncryptedConnectionTest
{
	static final int WIDTH = 320;

	/**
	 * Indexed by plug-in mode, 1 or 2; index 0 is unused.
	 */
	static Process[] standIns = new Process[3];

	static int[] ports = new int[3];

	static StringBuffer[] logs = new StringBuffer[3];

	@BeforeClass
	public static void start() throws Exception
	{
		for (int mode = 1; mode <= 2; mode++)
		{
			ServerSocket free = new ServerSocket(0);
			ports[mode] = free.getLocalPort();
			free.close();
			standIns[mode] = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/VncServerStandIn.java",
					"" + ports[mode], "secret", "" + mode).redirectErrorStream(true).start();
			final BufferedReader out = new BufferedReader(new InputStreamReader(standIns[mode].getInputStream()));
			final StringBuffer log = logs[mode] = new StringBuffer();
			Thread reader = new Thread(() -> {
				try
				{
					for (String line; (line = out.readLine()) != null;)
						log.append(line).append('\n');
				} catch (Exception e)
				{
				}
			});
			reader.setDaemon(true);
			reader.start();
		}
		MidletTestSupport.boot();
		for (int mode = 1; mode <= 2; mode++)
		{
			final StringBuffer log = logs[mode];
			MidletTestSupport.waitFor(() -> log.indexOf("listening") >= 0, 20000);
		}
	}

	@AfterClass
	public static void stop()
	{
		for (int mode = 1; mode <= 2; mode++)
			if (standIns[mode] != null)
				standIns[mode].destroy();
	}

	/** The stand-in's colour as the client's 8-bit pixel (red 3 bits, green 3 bits, blue 2 bits). */
	static byte pixel(int rgb)
	{
		// Each channel is scaled down. 0xff0000 gives red 255 × 7 / 255 = 7, so 7. 0x00c000 gives
		// green 192 × 7 / 255 = 5, so 5 << 3 = 40.
		return (byte) ((rgb >> 16 & 255) * 7 / 255 | ((rgb >> 8 & 255) * 7 / 255) << 3 | ((rgb & 255) * 3 / 255) << 6);
	}

	static boolean shows(VncClient client, int rgb)
	{
		// Pixel (10, 10) of the 320-wide framebuffer, at index 10 × 320 + 10 = 3210.
		return client != null && client.framebuffer != null && client.framebuffer.pixels[10 * WIDTH + 10] == pixel(rgb);
	}

	/** A new address book entry with this security, made through the address and security forms, then connected. */
	static void connectEntry(int port, String password, int plugin) throws Exception
	{
		// Passes the licence gate, as AddressBookTest does.
		Main.app.checkRegistration(2);
		if (Main.app.currentScreen == MainMenuController.SCREEN_MAIN)
			MidletTestSupport.choose(Main.mainDisplay, 4); // New address
		Form entry = (Form) Main.mainDisplay;
		((TextField) entry.get(0)).setString("127.0.0.1:" + port);
		((TextField) entry.get(1)).setString(password);
		MidletTestSupport.choose(entry, 11); // Security
		Form security = (Form) Main.mainDisplay;
		ChoiceGroup group = (ChoiceGroup) security.get(0);
		// The choice index equals the plug-in mode. setSelectedIndex does not notify the listener,
		// so itemStateChanged is called by hand.
		group.setSelectedIndex(plugin, true);
		Main.app.itemStateChanged(group);
		MidletTestSupport.choose(security, 6); // Save the security choice
		MidletTestSupport.choose(Main.mainDisplay, 6); // Save the entry: the address book, new entry first
		MidletTestSupport.choose(Main.mainDisplay, 1); // Connect
		MidletTestSupport.choose(Main.mainDisplay, 3); // past the unregistered notice
	}

	@Test
	public void msrc4EntryShowsDesktopAndClickChangesIt() throws Exception
	{
		connectEntry(ports[1], "secret", 1);
		MidletTestSupport.waitFor(() -> shows(Main.client, 0xff0000), 10000);
		final VncClient client = Main.client;

		Main.canvas.keyPressed('1'); // click
		MidletTestSupport.waitFor(() -> shows(client, 0x00c000), 5000);
		MidletTestSupport.waitFor(() -> logs[1].indexOf("mask=1") >= 0, 5000);

		client.disconnect(); // disconnect
		// The session thread has left MainMenuController.run, so the disconnect ended the session.
		MidletTestSupport.waitFor(() -> !MidletTestSupport.sessionThreadAlive(), 5000);
	}

	@Test
	public void arc4SessionThroughClientStreams() throws Exception
	{
		final VncClient client = new VncClient();
		// null from connect means the handshake succeeded.
		assertNull(client.connect("127.0.0.1:" + ports[2], "secret", "", "", "", 2, null, 8));
		// processMessages blocks, so it runs on its own thread while the test requests an update.
		new Thread(() -> client.processMessages()).start();
		client.requestUpdate(0, 0, WIDTH, 240, false);
		MidletTestSupport.waitFor(() -> shows(client, 0xff0000), 5000);

		client.sendKeyEvent(0x61, true);
		MidletTestSupport.waitFor(() -> logs[2].indexOf("key down keysym=0x61") >= 0, 5000);
		// run closes the connection, as it does in Main.finishSession.
		client.run();
	}

	@Test
	public void wrongPasswordShowsErrorAndCloses() throws Exception
	{
		connectEntry(ports[2], "wrong", 2);
		// RC4 keyed with another password: even "RFB" reads as noise
		MidletTestSupport.waitFor(() -> Main.app.currentScreen == MainMenuController.SCREEN_INFO && Main.app.infoState == 1, 5000);
		assertEquals(ErrorMessages.get(0), Main.app.screenText);
		// the client lets go of the connection, so the stand-in's reads end
		MidletTestSupport.waitFor(() -> logs[2].lastIndexOf("closed") > logs[2].lastIndexOf("connection from"), 5000);
	}
}
