/*
 * Starts, for the whole class, an Apache SSHD server on a free local port and an RfbTestServer.
 * The SSH server accepts only the user tester with the password secret and allows port forwarding.
 * Each test starts from an empty address book, fills the new-address form and its Security form
 * through type and ssh2Form, then checks the outcome in Main, app and both servers' state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** SSH2 addresses: the VNC connection goes through an SSH gateway's direct-tcpip channel. */
public class SshTunnelTest
{
	static SshServer sshd;

	static RfbTestServer vnc;

	static MainMenuController app;

	@BeforeClass
	public static void servers() throws Exception
	{
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only this pair logs in, so connect("wrong") fails at authentication.
		sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
		// Forwarding must be allowed, or the channel to the VNC port would be refused.
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.start();

		vnc = new RfbTestServer(64, 48, "tunnelled");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		sshd.stop(true);
		vnc.close();
	}

	@Before
	public void emptyBook() throws Exception
	{
		MidletTestSupport.boot();
		app = Main.app;
		app.addressStore.clear();
		// the phone shows the desktop's commands on its soft keys
		app.settingsStore.putBoolean(MainMenuController.FULL_DESK_KEY, true);
		app.checkRegistration(2);
	}

	static void type(int index, String text)
	{
		Form form = (Form) Main.mainDisplay;
		((TextField) form.get(index)).setString(text);
		// itemStateChanged is called by hand, since MIDP does not notify the listener of
		// setString.
		app.itemStateChanged(form.get(index));
	}

	/** The new-address form's Security form with SSH2 chosen and its fields filled. */
	static void ssh2Form(String host, String user, String password) throws Exception
	{
		// Command 11 opens Security; choice 3 is SSH2, and fields 1 to 3 take the gateway address,
		// user and password.
		MidletTestSupport.choose(Main.mainDisplay, 11);
		ChoiceGroup security = (ChoiceGroup) ((Form) Main.mainDisplay).get(0);
		security.setSelectedIndex(3, true);
		app.itemStateChanged(security);
		type(1, host);
		type(2, user);
		type(3, password);
	}

	/** Saves an SSH2 entry for the test VNC server and connects to it past the "Unreg" notice. */
	static void connect(String sshPassword) throws Exception
	{
		type(0, "127.0.0.1:" + vnc.port());
		type(1, "vncpw");
		ssh2Form("127.0.0.1:" + sshd.getPort(), "tester", sshPassword);
		// Command 6 saves Security, 6 again saves the entry, then 1 and 3 pick the entry and
		// connect.
		MidletTestSupport.choose(Main.mainDisplay, 6);
		MidletTestSupport.choose(Main.mainDisplay, 6);
		MidletTestSupport.choose(Main.mainDisplay, 1);
		MidletTestSupport.choose(Main.mainDisplay, 3);
	}

	@Test
	public void ssh2EntryShowsDesktopAndDisconnectClosesTunnel() throws Exception
	{
		connect("secret");
		Form connecting = (Form) Main.mainDisplay;
		// Waiting for either the canvas or infoState 1 lets a failure report screenText at once
		// instead of running to the timeout.
		MidletTestSupport.waitFor(() -> Main.mainDisplay instanceof ScreenCanvas || app.infoState == 1, 15000);
		assertTrue(app.screenText, Main.mainDisplay instanceof ScreenCanvas);
		assertEquals("tunnelled", Main.client.remoteName);
		assertTrue(((StringItem) connecting.get(0)).getText().startsWith(MainMenuController.SSH2_LABEL));
		// One SSH session is open while connected.
		assertEquals(1, sshd.getActiveSessions().size());

		// Command 20 disconnects: the session thread ends, the main screen returns and Main.client
		// is cleared. The VNC connection then counts as closed and the SSH session disappears.
		MidletTestSupport.choose(Main.mainDisplay, 20);
		MidletTestSupport.waitFor(() -> !MidletTestSupport.sessionThreadAlive(), 10000);
		assertEquals(MainMenuController.SCREEN_MAIN, app.currentScreen);
		assertNull(Main.client);
		MidletTestSupport.waitFor(() -> vnc.closed == 1, 5000);
		MidletTestSupport.waitFor(() -> sshd.getActiveSessions().isEmpty(), 5000);
	}

	@Test
	public void wrongSshPasswordEndsOnErrorScreen() throws Exception
	{
		connect("wrong");
		// the session's end: the error screen shown, the client dropped
		MidletTestSupport.waitFor(() -> app.infoState == 1 && Main.client == null && !MidletTestSupport.sessionThreadAlive(), 15000);
		// The error text starts with the SSH2 label and a colon.
		assertEquals(MainMenuController.SCREEN_INFO, app.currentScreen);
		assertTrue(app.screenText, app.screenText.startsWith(MainMenuController.SSH2_LABEL + ": "));
	}

	@Test
	public void securityFormRefusesEmptySshHostOrUser() throws Exception
	{
		// An empty gateway host, then an empty user: each save with 6 raises an alert ending in
		// that field's label and keeps the Security screen.
		ssh2Form("", "tester", "secret");
		MidletTestSupport.choose(Main.mainDisplay, 6);
		assertTrue(alert().endsWith(MainMenuController.strings.get(MainMenuController.HOST_KEY)));
		type(1, "127.0.0.1:22");
		type(2, "");
		MidletTestSupport.choose(Main.mainDisplay, 6);
		assertTrue(alert().endsWith(MainMenuController.strings.get(MainMenuController.USERNAME_KEY)));
		assertEquals(MainMenuController.SCREEN_SECURITY, app.currentScreen);
	}

	/** The alert's text; the alert is dismissed. */
	static String alert()
	{
		// The Alert is captured before mainDisplay is shown again, which dismisses it.
		Displayable d = Display.getDisplay(Main.midlet).getCurrent();
		Main.show(Main.mainDisplay);
		return ((Alert) d).getString();
	}
}
