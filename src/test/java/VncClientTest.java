/*
 * Runs the MIDlet's VNC client against a scripted RFB 3.3 server on a local socket. A daemon
 * thread accepts connections and runs the Script set in the static script field on each. Server
 * threads record the client's pixel format and encodings and count connections opened, connections
 * closed by the client and bytes sent. Tests go through the address book screens or call VncClient
 * directly, and between sessions they wait for the previous session thread to end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Vector;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The VNC client against an RFB 3.3 server written here: the jobs through the address book, the
 * handshake, and one rectangle of each encoding the client asks for, in both colour depths.
 */
public class VncClientTest extends MidletTestSupport
{
	/**
	 * One connection's server side, run on its own thread with the socket's streams.
	 */
	interface Script
	{
		void run(DataInputStream in, DataOutputStream out) throws Exception;
	}

	// the challenge sent, and the response for "secret" (from an independent DES)
	static final byte[]		CHALLENGE	= HexFormat.of().parseHex("00112233445566778899aabbccddeeff");
	static final byte[]		RESPONSE	= HexFormat.of().parseHex("f19b50471f60f42298e5c0147db50e1e");

	// colours as 8-bit index (red bits 0-2, green 3-5, blue 6-7) and as 0xRRGGBB
	static final int[]		INDEX		= { 0x00, 0x07, 0x38, 0xC0, 0xFF, 0x6B };
	static final int[]		RGB			= { 0x000000, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF, 0x6DB655 };
	static ServerSocket		server;
	/**
	 * These fields are volatile because the test thread writes them and server threads read them,
	 * or the reverse.
	 */
	static volatile Script	script;
	static volatile byte[]	format;
	static volatile int[]	encodings;
	static volatile int		sent;
	/**
	 * connections counts sockets accepted. ended counts those the client closed after the script
	 * had finished.
	 */
	static volatile int		connections;
	static volatile int		ended;
	static int				depth;

	@BeforeClass
	public static void start() throws Exception
	{
		boot();
		Main.app.checkRegistration(2);
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (true)
			{
				try
				{
					Socket s = server.accept();
					// The script is read at accept time, so each connection runs the one set
					// before it connected.
					Script sc = script;
					connections++;
					new Thread(() -> {
						try (Socket c = s)
						{
							DataInputStream in = new DataInputStream(c.getInputStream());
							DataOutputStream out = new DataOutputStream(new BufferedOutputStream(c.getOutputStream()));
							sc.run(in, out);
							out.flush();
							// After flushing, DataOutputStream.size() is the number of bytes the
							// script sent, which is compared with the client's incoming traffic.
							sent = out.size();
							// Input is drained until the client closes its end, and only then is
							// ended raised. A connection that fails with an exception is not
							// counted.
							while (in.read() >= 0)
							{
							}
							ended++;
						}
						catch (Exception e)
						{
						}
					}).start();
				}
				catch (IOException e)
				{
					// A failed accept ends the loop.
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Server side of RFB 3.3 with VNC authentication, up to the client's encodings. */
	static void init(DataInputStream in, DataOutputStream out, int w, int h) throws IOException
	{
		out.writeBytes("RFB 003.003\n");
		out.flush();
		// The client's 12-byte version reply is read. Security type 2 is VNC authentication,
		// followed by the 16-byte challenge.
		in.readFully(new byte[12]);
		out.writeInt(2);
		out.write(CHALLENGE);
		out.flush();
		byte[] response = new byte[16];
		in.readFully(response);
		boolean ok = Arrays.equals(RESPONSE, response);
		// 0 reports success and 1 failure. After a failure nothing more is sent.
		out.writeInt(ok ? 0 : 1);
		out.flush();
		if (!ok)
			return;
		// ServerInit follows the client's one-byte shared flag: width, height, the 16-byte pixel
		// format and the name test.
		in.readByte();
		out.writeShort(w);
		out.writeShort(h);
		out.write(new byte[] { 32, 24, 0, 1, 0, -1, 0, -1, 0, -1, 16, 8, 0, 0, 0, 0 });
		out.writeInt(4);
		out.writeBytes("test");
		out.flush();
		// SetPixelFormat is 20 bytes: a type byte, three padding bytes and the pixel format. In
		// SetEncodings, readShort skips the type and padding before the count.
		byte[] f = new byte[20];
		in.readFully(f);
		in.readShort();
		int[] e = new int[in.readUnsignedShort()];
		for (int i = 0; i < e.length; i++)
			e[i] = in.readInt();
		format = f;
		encodings = e;
	}

	static void pixel(DataOutputStream out, int colour) throws IOException
	{
		if (depth == 8)
		{
			out.writeByte(INDEX[colour]);
			return;
		}
		int rgb = RGB[colour];
		// At 24 bits a pixel is four bytes, lowest first. RGB[1] 0xFF0000 is sent as 00 00 FF 00.
		out.write(new byte[] { (byte) rgb, (byte) (rgb >> 8), (byte) (rgb >> 16), 0 });
	}

	/**
	 * The RFB rectangle header: x, y, width and height as 16-bit values, then the 32-bit encoding
	 * number.
	 */
	static void rect(DataOutputStream out, int x, int y, int w, int h, int encoding) throws IOException
	{
		out.writeShort(x);
		out.writeShort(y);
		out.writeShort(w);
		out.writeShort(h);
		out.writeInt(encoding);
	}

	static void waitScreen(int screen) throws Exception
	{
		// Both must hold, because currentScreen can change before the display actually shows that
		// screen.
		waitFor(() -> Main.app.currentScreen == screen && Main.mainDisplay == Main.app.screen, 10000);
	}

	static void waitError() throws Exception
	{
		waitFor(() -> Main.mainDisplay == Main.app.screen
				&& MainMenuController.strings.get(MainMenuController.ERROR_KEY).equals(Main.mainDisplay.getTitle()), 10000);
	}

	static String text(int item)
	{
		return ((StringItem) ((Form) Main.mainDisplay).get(item)).getText();
	}

	/** Adds an address through the new-address form and chooses Connect on it (row 0). */
	static void addAndConnect(String host, String password, int colours) throws Exception
	{
		waitFor(() -> !sessionThreadAlive(), 10000); // the last session has finished
		if (Main.app.currentScreen == MainMenuController.SCREEN_MAIN)
			choose(Main.mainDisplay, 4);
		waitScreen(MainMenuController.SCREEN_ENTRY);
		Form form = (Form) Main.mainDisplay;
		((TextField) form.get(0)).setString(host);
		((TextField) form.get(1)).setString(password);
		((ChoiceGroup) form.get(5)).setSelectedIndex(colours, true);
		// Programmatic setString does not notify a MIDP ItemStateListener, so the host change is
		// reported here as typing would report it.
		Main.app.itemStateChanged(form.get(0));
		choose(form, 6);
		waitScreen(MainMenuController.SCREEN_MAIN);
		choose(Main.mainDisplay, 1);
		// the unregistered program shows "Unreg" first; its command connects
		waitScreen(MainMenuController.SCREEN_INFO);
		choose(Main.mainDisplay, 3);
	}

	/** A 4x2 desktop of one colour, sent unasked in one raw rectangle. */
	static Script desktop(int colour)
	{
		// An update of type 0 with padding and one raw rectangle. Its 8 pixels fill the 4x2
		// desktop without the client having asked.
		return (in, out) -> {
			init(in, out, 4, 2);
			out.writeByte(0);
			out.writeByte(0);
			out.writeShort(1);
			rect(out, 0, 0, 4, 2, 0);
			for (int i = 0; i < 8; i++)
				pixel(out, colour);
		};
	}

	static int[] frame(VncClient client, int w, int h)
	{
		int[] rgb = new int[w * h];
		// readUnscaled fills the array row by row, so index 7 is the last pixel of a 4x2 frame.
		client.framebuffer.readUnscaled(rgb, 0, 0, w, h);
		return rgb;
	}

	static void disconnect() throws Exception
	{
		// The Command of priority 20 in the canvas's command list is the one the tests use to end
		// a session.
		java.lang.reflect.Field f = DesktopCanvas.class.getDeclaredField("commands");
		f.setAccessible(true);
		for (Object c : (Vector) f.get(Main.canvas))
			if (((Command) c).getPriority() == 20)
				Main.canvas.commandAction((Command) c, Main.canvas);
	}

	@Test
	public void connectShowsDesktopAndDisconnectReturnsToAddressBook() throws Exception
	{
		depth = 24;
		// The value -1 lets the wait further down see this session's byte count, not one left from
		// an earlier test.
		sent = -1;
		script = desktop(5);
		addAndConnect("127.0.0.1:" + server.getLocalPort(), "secret", 1);
		waitFor(() -> Main.canvas != null && Main.mainDisplay == Main.canvas
				&& Main.client.framebuffer != null && frame(Main.client, 4, 2)[7] == RGB[5], 10000);
		// Byte 4 of SetPixelFormat is the bits per pixel. Colour choice 1 is expected to give 32.
		assertEquals(32, format[4]);

		ScreenCanvas canvas = Main.canvas;
		disconnect();
		// the screen shown until the session thread, which may be quicker than this one, shows the address book
		java.lang.reflect.Field shown = ScreenCanvas.class.getDeclaredField("currentDisplayable");
		shown.setAccessible(true);
		// Right after disconnecting, the canvas is expected to show a form titled Disconnect. The
		// address book follows once the session thread gets there.
		assertEquals(MainMenuController.strings.get("Disconnect"), ((Form) shown.get(canvas)).getTitle());
		waitScreen(MainMenuController.SCREEN_MAIN);
		waitFor(() -> sent >= 0, 10000);
		// The client's incoming traffic total must equal the bytes this server wrote. Command 7
		// then shows both totals in its text.
		assertEquals(sent, MainMenuController.trafficIn);
		choose(Main.mainDisplay, 7);
		assertTrue(text(0).endsWith(" - " + Utils.formatSize(sent) + "\r\n"
				+ MainMenuController.strings.get(MainMenuController.OUTGOING_KEY) + " - "
				+ Utils.formatSize(MainMenuController.trafficOut)));
		choose(Main.mainDisplay, 10);
	}

	@Test
	public void entryWithoutPasswordAsksForIt() throws Exception
	{
		depth = 8;
		script = desktop(1);
		addAndConnect("127.0.0.1:" + server.getLocalPort(), "", 0);
		// With no stored password the client first shows a form whose item 0 asks for it. Command
		// 3 sends it.
		TextField password = (TextField) ((Form) Main.mainDisplay).get(0);
		assertEquals(MainMenuController.strings.get("Password"), password.getLabel());
		password.setString("secret");
		choose(Main.mainDisplay, 3);
		waitFor(() -> Main.client != null && Main.client.framebuffer != null
				&& frame(Main.client, 4, 2)[7] == RGB[1], 10000);
		disconnect();
		waitScreen(MainMenuController.SCREEN_MAIN);
	}

	@Test
	public void wrongPasswordEndsOnErrorScreen() throws Exception
	{
		depth = 8;
		script = desktop(1);
		addAndConnect("127.0.0.1:" + server.getLocalPort(), "wrong", 0);
		waitError();
		// The wrong response makes the server report failure. The error screen shows message 2,
		// and its detail alert has nothing more to add.
		assertEquals(ErrorMessages.get(2), text(0));
		choose(Main.mainDisplay, 10);
		assertEquals(MainMenuController.strings.get("NoDetail"),
				((Alert) Display.getDisplay(Main.midlet).getCurrent()).getString());

		int before = connections;
		waitFor(() -> !sessionThreadAlive(), 10000);
		// Command 3 on the error screen tries again, which shows up as a new accepted connection
		// and the same error. Command 5 returns to the book.
		choose(Main.mainDisplay, 3);
		waitFor(() -> connections > before, 10000);
		waitError();
		choose(Main.mainDisplay, 5);
		waitScreen(MainMenuController.SCREEN_MAIN);
	}

	@Test
	public void closedPortEndsOnCantConnect() throws Exception
	{
		// A port known to be free: it is bound and then closed, so the connection is refused. The
		// message is E2 with ~ replaced by the host.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String host = "127.0.0.1:" + closed.getLocalPort();
		closed.close();
		addAndConnect(host, "secret", 0);
		waitError();
		assertEquals(Utils.replaceAll(MainMenuController.strings.get("E2"), "~", host), text(0));
		choose(Main.mainDisplay, 10);
		assertTrue(((Alert) Display.getDisplay(Main.midlet).getCurrent()).getString()
				.startsWith(MainMenuController.strings.get(MainMenuController.EXCEPTION_KEY) + ": "));
		choose(Main.mainDisplay, 5);
		waitScreen(MainMenuController.SCREEN_MAIN);
	}

	@Test
	public void cancelStopsTheAttempt() throws Exception
	{
		// The script sends nothing, so the client waits for the version string. Command 6 cancels,
		// and ended rising shows that the client closed the socket.
		script = (in, out) -> {
		};
		int opened = connections;
		int closed = ended;
		addAndConnect("127.0.0.1:" + server.getLocalPort(), "secret", 0);
		waitFor(() -> connections > opened, 10000);
		choose(Main.mainDisplay, 6);
		waitScreen(MainMenuController.SCREEN_MAIN);
		waitFor(() -> ended > closed, 10000);
	}

	static void fill(int[] frame, int x, int y, int w, int h, int colour)
	{
		// Frame indices assume the 32-pixel-wide desktop of decodesEachEncoding.
		for (int i = y; i < y + h; i++)
			Arrays.fill(frame, i * 32 + x, i * 32 + x + w, colour);
	}

	static byte[] deflate(Deflater z, byte[] data)
	{
		// One Deflater with SYNC_FLUSH: each call's output ends on a byte boundary and can be
		// inflated alone. The second call's output continues the first's stream, as RFB zlib keeps
		// one stream per connection.
		z.setInput(data);
		byte[] buf = new byte[data.length + 64];
		return Arrays.copyOf(buf, z.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH));
	}

	/** One update holding a rectangle of each encoding the client asks for, on a 32x16 desktop. */
	void decodesEachEncoding(int bits, byte[] pixelFormat) throws Exception
	{
		depth = bits;
		// want holds colour indices. In the raw rectangle, i = 9 is row 1, column 1 with colour (1
		// + 1) % 6 = 2. The zlib pair uses i / 3 % 6, giving colour 3 for i = 9.
		int[] want = new int[32 * 16];
		ByteArrayOutputStream zlibData = new ByteArrayOutputStream();
		for (int i = 0; i < 32; i++)
		{
			// raw and its copy; the zlib pair
			want[i / 8 * 32 + i % 8] = want[i / 8 * 32 + 8 + i % 8] = (i % 8 + i / 8) % 6;
			want[(12 + i / 8) * 32 + i % 8] = want[(12 + i / 8) * 32 + 8 + i % 8] = i / 3 % 6;
			pixel(new DataOutputStream(zlibData), i / 3 % 6);
		}
		// Rectangle backgrounds and subrectangles in desktop coordinates. For example, RRE's
		// subrectangle at 1,1 in the rectangle at x 16 lands at 17,1.
		fill(want, 16, 0, 8, 4, 1);
		fill(want, 17, 1, 3, 2, 2);
		fill(want, 24, 0, 8, 4, 3);
		fill(want, 26, 0, 4, 3, 4);
		fill(want, 0, 4, 32, 8, 5);
		fill(want, 2, 7, 4, 2, 1);
		fill(want, 16, 4, 16, 1, 2);
		Deflater z = new Deflater();
		byte[] first = deflate(z, zlibData.toByteArray());
		byte[] second = deflate(z, zlibData.toByteArray());
		script = (in, out) -> {
			init(in, out, 32, 16);
			// Type 0, padding 0 and a count of 7 rectangles, packed into one int.
			out.writeInt(7);
			rect(out, 0, 0, 8, 4, 0); // raw
			for (int i = 0; i < 32; i++)
				pixel(out, (i % 8 + i / 8) % 6);
			rect(out, 8, 0, 8, 4, 1); // CopyRect from 0,0
			out.writeInt(0);
			rect(out, 16, 0, 8, 4, 2); // RRE: one subrectangle at 1,1 of 3x2
			out.writeInt(1);
			pixel(out, 1);
			pixel(out, 2);
			// RRE subrectangle x, y, w and h as four 16-bit values in one long. CoRRE uses four
			// bytes in one int.
			out.writeLong(0x0001000100030002L);
			rect(out, 24, 0, 8, 4, 4); // CoRRE: one at 2,0 of 4x3
			out.writeInt(1);
			pixel(out, 3);
			pixel(out, 4);
			out.writeInt(0x02000403);
			// Hextile, two 16x8 tiles: background, foreground, one subrectangle at 2,3 of 4x2; then
			// the background kept and a coloured subrectangle along the top
			rect(out, 0, 4, 32, 8, 5);
			// Subencoding flags from RFB Hextile: background, foreground and subrectangles
			// present.
			out.writeByte(2 | 4 | 8);
			pixel(out, 5);
			pixel(out, 1);
			// One subrectangle: 0x23 puts it at 2,3, and 0x31 stores width - 1 = 3 and height - 1
			// = 1, giving 4x2. The next tile's flags, 8 | 16, mean subrectangles with their own
			// colour and a background kept from the previous tile.
			out.write(new byte[] { 1, 0x23, 0x31, 8 | 16, 1 });
			pixel(out, 2);
			// Position 0,0 and size byte 0xF0 give a 16x1 strip along the tile's top.
			out.writeShort(0x00F0);
			// Zlib: one stream over two rectangles; the first ends with empty blocks left to the second
			rect(out, 0, 12, 8, 4, 6);
			// The declared length counts 1000 empty stored deflate blocks of 5 bytes each, which
			// produce no pixels. The client must still read all of them before the next rectangle.
			out.writeInt(first.length + 5000);
			out.write(first);
			for (int i = 0; i < 1000; i++)
				out.write(new byte[] { 0, 0, 0, -1, -1 });
			rect(out, 8, 12, 8, 4, 6);
			out.writeInt(second.length);
			out.write(second);
			// Message type 99 is unknown, so processMessages returns message 4 with 99 appended.
			out.writeByte(99); // ends the client's message loop
		};
		VncClient client = new VncClient();
		// connect returns null on success.
		assertNull(client.connect("127.0.0.1:" + server.getLocalPort(), "secret", "", "", "", 0, null, bits));
		assertEquals(ErrorMessages.get(4) + 99, client.processMessages());
		client.run();
		assertArrayEquals(pixelFormat, format);
		// The client is expected to ask for these encodings in this order, and never for raw.
		assertArrayEquals(new int[] { 1, 6, 5, 4, 2 }, encodings);
		int[] rgb = frame(client, 32, 16);
		for (int i = 0; i < want.length; i++)
			assertEquals("pixel " + i, RGB[want[i]], rgb[i]);
	}

	@Test
	public void decodesEachEncodingIn8Bit() throws Exception
	{
		decodesEachEncoding(8, new byte[] { 0, 0, 0, 0, 8, 8, 0, 1, 0, 7, 0, 7, 0, 3, 0, 3, 6, 0, 0, 0 });
	}

	@Test
	public void decodesEachEncodingIn24Bit() throws Exception
	{
		// The 24-bit format the client sends matches the bytes the server offered in init, after
		// the type and padding.
		decodesEachEncoding(24, new byte[] { 0, 0, 0, 0, 32, 24, 0, 1, 0, -1, 0, -1, 0, -1, 16, 8, 0, 0, 0, 0 });
	}

	@Test
	public void refusedSecurityTypeGivesItsMessage() throws Exception
	{
		script = (in, out) -> {
			out.writeBytes("RFB 003.003\n");
			out.flush();
			in.readFully(new byte[12]);
			// Security type 0 means the connection failed. It is followed by the reason's length
			// and text, which connect returns after message 3 and a line break.
			out.writeInt(0);
			out.writeInt(8);
			out.writeBytes("too many");
		};
		VncClient client = new VncClient();
		assertEquals(ErrorMessages.get(3) + "\r\ntoo many", client.connect("127.0.0.1:" + server.getLocalPort(), "secret", "", "",
				"", 0, null, 8));
		client.run();
	}

	@Test
	public void desMatchesKnownVector() throws Exception
	{
		// the FIPS 81 example (key 0123456789abcdef), each key byte's bits reversed as VNC keys are
		byte[] out = new byte[8];
		new DesCipher(HexFormat.of().parseHex("80c4a2e691d5b3f7")).encrypt("Now is t".getBytes(), 0, out, 0);
		assertArrayEquals(HexFormat.of().parseHex("3fa40e8a984d4815"), out);
	}
}
