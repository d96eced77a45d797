/*
 * Tests the registration screen: code checks, the trial attempt against servers that do not
 * resolve, fetch outcomes from a local server, the watchdog, cancel, and the browser links.
 * fetch() copies the end of a registration attempt by setting controller statics and starting a
 * task toward a ServerSocket on a free port. startServer answers each request once its headers
 * end, or with a null status keeps the socket in held unanswered. Each test starts at the
 * registration screen with the watchdog time-out back at 20 s, since two tests shorten it. @After
 * closes the server and the held socket, so one test's connections do not reach the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The registration screen and what it leads to. The registration servers resolve nowhere, so
 * every attempt ends refused; a fetch's replies come from servers on 127.0.0.1 started here.
 */
public class RegistrationTest
{
	private ServerSocket	server;

	/** The connection the silent server holds without answering. */
	private volatile Socket	held;

	@Before
	public void atRegistrationScreen() throws Exception
	{
		MidletTestSupport.boot();
		// PLATFORM_PROP.timeout is static and two tests set it to 300 ms, so it is restored before
		// every test.
		PLATFORM_PROP.timeout = 20000L;
		if (Main.app.currentScreen != MainMenuController.SCREEN_REGISTER)
			Main.app.showScreen(MainMenuController.SCREEN_REGISTER);
	}

	@After
	public void stopServer() throws Exception
	{
		if (server != null)
			server.close();
		if (held != null)
			held.close();
	}

	@Test
	public void registerRefusesBadCodesAndSendsNothing() throws Exception
	{
		// The task is remembered so the loop can show that a refused code starts no fetch.
		Object task = MainMenuController.activeConnectTask;
		// too short, too long, 14 once the dash is dropped, and 15 that fail the check digit
		String[] codes = { "abc123", "vnc4phone7trial5", "vnc4-phone7trai", "vnc4phone7trial" };
		for (int i = 0; i < codes.length; i++)
		{
			Form form = (Form) Main.mainDisplay;
			((TextField) form.get(1)).setString(codes[i]);
			// Priority 3 is Register; each code's refusal alert must show Reg3, with the code as
			// the assertion label.
			MidletTestSupport.choose(form, 3);
			Alert alert = (Alert) Display.getDisplay(Main.midlet).getCurrent();
			assertEquals(codes[i], MainMenuController.strings.get("Reg3"), alert.getString());
			assertSame(task, MainMenuController.activeConnectTask);
			assertEquals(MainMenuController.SCREEN_REGISTER, Main.app.currentScreen);
		}
	}

	@Test
	public void checkDigitRuleRefusesCodesOneCharacterOff() throws Exception
	{
		// A code and the fifteen codes one character off from it (the character at i moved i + 1
		// places along 0-9a-z). None is valid; their sums mod 36 include 12 and 18, so a rule
		// with a smaller modulus than 36 would pass one of them.
		String alphabet = "0123456789abcdefghijklmnopqrstuvwxyz";
		String code = "vnc4phone7trial";
		assertFalse(DeviceIdentity.validateChecksum(code));
		for (int i = 0; i < code.length(); i++)
		{
			// The character at i moves i + 1 places: for i = 0, 'v' (index 31) becomes 'w' (32);
			// for i = 14, 'l' (21) becomes (21 + 15) % 36 = 0, '0'.
			char changed = alphabet.charAt((alphabet.indexOf(code.charAt(i)) + i + 1) % 36);
			String other = code.substring(0, i) + changed + code.substring(i + 1);
			assertFalse(other, DeviceIdentity.validateChecksum(other));
		}
		// Lengths 14 and 16 are refused as well.
		assertFalse(DeviceIdentity.validateChecksum(code.substring(1)));
		assertFalse(DeviceIdentity.validateChecksum(code + "0"));
	}

	@Test
	public void trialEndsRefusedAtTheRegistrationScreenEveryTime() throws Exception
	{
		for (int round = 0; round < 2; round++)
		{
			MidletTestSupport.choose(Main.mainDisplay, 5);
			waitFor(MainMenuController.SCREEN_INFO, 12);
			// from the connecting screen, four attempts (three retries) on the servers in turn:
			// the last one's server decides socket (port 5190) or HTTP (port 80), and its error shows
			assertEquals(MainMenuController.SCREEN_CONNECTING, Main.app.previousScreen);
			assertEquals(3, MainMenuController.trialRetries);
			// Worked example: with serverIndex 0, last is 3, which is odd, so the task is HTTP and
			// the error names sar2; with serverIndex 1, last is 0, a socket task, and it names
			// sar1.
			int last = (MainMenuController.serverIndex + 3) % 4;
			assertEquals(last % 2 == 1, MainMenuController.activeConnectTask instanceof HttpConnectTask);
			String details = detailsAndOk();
			assertTrue(details, details.indexOf("UnknownHostException: sar" + (last / 2 + 1) + ".regserver.example") != -1);
			waitFor(MainMenuController.SCREEN_REGISTER, -1);
			// The second round shows that a failed trial leaves the app unlicensed and back at
			// registration each time.
			assertTrue(MainMenuController.needsRegistration);
			assertFalse(MainMenuController.licensed);
		}
	}

	@Test
	public void fetchReports101For200And100WithTheStatusFor403() throws Exception
	{
		// Even indexes get 200 OK and odd ones get 403, so each task type meets both replies.
		retryAllowed[] tasks = { new editedPassword(), new editedPassword(), new HttpConnectTask(), new HttpConnectTask() };
		for (int i = 0; i < tasks.length; i++)
		{
			boolean ok = i % 2 == 0;
			startServer(ok ? "200 OK" : "403 Forbidden");
			fetch(tasks[i]);
			waitFor(MainMenuController.SCREEN_INFO, 12);
			if (ok)
			{
				// 101: the reply is not the licence server's, so it is refused as not understood
				String text = ((StringItem) ((Form) Main.mainDisplay).get(0)).getText();
				// A 200 reply whose body is not the licence server's is shown as the fieldName(5)
				// message with no detail.
				assertEquals(MainMenuController.strings.get(RegistrationCodes.fieldName(5)), text);
				assertEquals(MainMenuController.strings.get("NoDetail"), detailsAndOk());
			}
			else
			{
				String details = detailsAndOk();
				assertTrue(details, details.indexOf(MainMenuController.strings.get("E3") + ": 403") != -1);
			}
			waitFor(MainMenuController.SCREEN_REGISTER, -1);
			assertTrue(MainMenuController.needsRegistration);
			// Closing makes the next startServer bind a new port.
			server.close();
		}
	}

	@Test
	public void watchdogEndsAFetchThatNeverAnswers() throws Exception
	{
		startServer(null);
		PLATFORM_PROP.timeout = 300;
		fetch(new editedPassword());
		waitFor(MainMenuController.SCREEN_INFO, 12);
		// read ends with -1 because the watchdog closed the connection; if it had not, the 3 s
		// socket time-out would throw instead.
		assertEquals(-1, readToEnd(awaitHeld()));
		// The watchdog's finish(100, "Timeout") shows its text as the details.
		assertEquals("Timeout", detailsAndOk());
		waitFor(MainMenuController.SCREEN_REGISTER, -1);
	}

	@Test
	public void cancelStopsTheAttemptAtOnceAndForGood() throws Exception
	{
		startServer(null);
		PLATFORM_PROP.timeout = 300;
		fetch(new editedPassword());
		InputStream in = awaitHeld();
		// Priority 13 cancels. It clears activeConnectTask, so the watchdog's check against it
		// fails and it reports nothing.
		MidletTestSupport.choose(Main.mainDisplay, 13);
		assertEquals(MainMenuController.SCREEN_REGISTER, Main.app.currentScreen);
		assertNull(MainMenuController.activeConnectTask);
		assertEquals(-1, readToEnd(in));
		// 800 ms is well past the 300 ms watchdog, so an unchanged screen shows the cancelled
		// fetch never reported.
		Thread.sleep(800);
		assertEquals(MainMenuController.SCREEN_REGISTER, Main.app.currentScreen);
	}

	@Test
	public void buyNowAndUpdatesCallTheBrowserInfoShowsTheDeviceId() throws Exception
	{
		final Vector shown = new Vector();
		// The emulator reports the browser requests as messages, and the link texts are collected
		// here.
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable t)
			{
				shown.addElement(text);
			}
		});
		Form form = (Form) Main.mainDisplay;
		MidletTestSupport.choose(form, 6);
		String buy = (String) awaitMessage(shown);
		// Buy (priority 6) opens REMOTE_URL with instCode set to the device hash.
		assertTrue(buy, buy.endsWith(MainMenuController.REMOTE_URL + "?instCode=" + DeviceIdentity.getDeviceHash()));

		MidletTestSupport.choose(form, 10);
		waitFor(MainMenuController.SCREEN_INFO, 21);
		String id = ((StringItem) ((Form) Main.mainDisplay).get(1)).getText();
		assertTrue(id, id.startsWith(MainMenuController.strings.get("deviceID")));
		MidletTestSupport.choose(Main.mainDisplay, 6);
		waitFor(MainMenuController.SCREEN_REGISTER, -1);

		// Priority 7 opens the setup list. Its last item is updates, fired with SELECT_COMMAND as
		// a list selection does.
		MidletTestSupport.choose(Main.mainDisplay, 7);
		List setup = (List) Main.mainDisplay;
		setup.setSelectedIndex(setup.size() - 1, true);
		Main.app.commandAction(List.SELECT_COMMAND, setup);
		String updates = (String) awaitMessage(shown);
		assertTrue(updates, updates.endsWith(MainMenuController.UPDATES_URL));
		// Priority 9 leaves setup for the registration screen.
		MidletTestSupport.choose(setup, 9);
		waitFor(MainMenuController.SCREEN_REGISTER, -1);
	}

	@Test
	public void behindTheGateUnregShowsBeforeAConnection() throws Exception
	{
		Main.app.checkRegistration(2);
		Form entry = (Form) Main.mainDisplay;
		TextField host = (TextField) entry.get(0);
		host.setString("127.0.0.1:5999");
		Main.app.itemStateChanged(host);
		MidletTestSupport.choose(entry, 6);
		waitFor(MainMenuController.SCREEN_MAIN, -1);
		// Connecting (priority 1) while unlicensed first shows the UNREG_KEY notice.
		MidletTestSupport.choose(Main.mainDisplay, 1);
		waitFor(MainMenuController.SCREEN_INFO, 6);
		assertEquals(MainMenuController.strings.get(MainMenuController.UNREG_KEY), Main.mainDisplay.getTitle());
		assertFalse(MainMenuController.licensed);
	}

	/** What startRegistration does at its end, toward the test server, as the last retry. */
	private void fetch(retryAllowed task) throws Exception
	{
		Main.app.detailText = "";
		Main.app.screenTitle = "Reg5";
		// trialRetries 3 marks this as the last retry, so a failure shows the refusal screen
		// instead of another attempt.
		MainMenuController.trialRetries = 3;
		MainMenuController.activeConnectTask = task;
		Main.app.showScreen(MainMenuController.SCREEN_CONNECTING);
		task.startFetch("127.0.0.1:" + server.getLocalPort() + "/regServer/registration", Main.app);
	}

	/** Chooses Details on the refusal screen, returns the alert's text, and chooses OK. */
	private String detailsAndOk() throws Exception
	{
		Form refusal = (Form) Main.mainDisplay;
		MidletTestSupport.choose(refusal, 10);
		String text = ((Alert) Display.getDisplay(Main.midlet).getCurrent()).getString();
		MidletTestSupport.choose(refusal, 6);
		return text;
	}

	/** A server that answers each request with this status (or, with null, holds it unanswered). */
	private void startServer(final String status) throws Exception
	{
		server = new ServerSocket(0);
		held = null;
		new Thread()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						Socket s = server.accept();
						InputStream in = s.getInputStream();
						// Counts consecutive matches of CR LF CR LF and drops to 0 on any other
						// byte. Only the request headers are read.
						for (int state = 0; state < 4;)
							state = in.read() == "\r\n\r\n".charAt(state) ? state + 1 : 0;
						if (status == null)
						{
							// The silent server keeps the socket unanswered in held and goes on
							// accepting.
							held = s;
							continue;
						}
						String body = "status=" + status;
						s.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length()
								+ "\r\nConnection: close\r\n\r\n" + body).getBytes());
						s.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}.start();
	}

	private InputStream awaitHeld() throws Exception
	{
		MidletTestSupport.waitFor(new MidletTestSupport.Condition()
		{
			public boolean holds()
			{
				return held != null;
			}
		}, 5000);
		// The 3 s read time-out makes readToEnd throw rather than hang if the client never closes.
		held.setSoTimeout(3000);
		return held.getInputStream();
	}

	private static int readToEnd(InputStream in) throws Exception
	{
		int b;
		while ((b = in.read()) != -1)
		{
		}
		return b;
	}

	private static Object awaitMessage(final Vector shown) throws Exception
	{
		MidletTestSupport.waitFor(new MidletTestSupport.Condition()
		{
			public boolean holds()
			{
				return shown.size() > 0;
			}
		}, 5000);
		// Only the first message is returned, and the vector is cleared so the next wait needs a
		// new message.
		Object text = shown.firstElement();
		shown.removeAllElements();
		return text;
	}

	private static void waitFor(final int screen, final int infoState) throws Exception
	{
		MidletTestSupport.waitFor(new MidletTestSupport.Condition()
		{
			public boolean holds()
			{
				// An infoState below zero accepts any info state.
				return Main.app.currentScreen == screen && (infoState < 0 || Main.app.infoState == infoState);
			}
		}, 10000);
	}
}
