// Stand-in VNC server for trying the viewer's RC4 plug-in modes (MSRC4Plugin, ARC4Plugin); it is not
// part of the viewer. From the project folder: java stubs/VncServerStandIn.java PORT PASSWORD MODE
// MODE: 0 plain, 1 MSRC4Plugin (RC4 keyed with the MD5 of the password), 2 ARC4Plugin (RC4 keyed with
// the password bytes). It speaks RFB 3.3 with VNC authentication, sends its own small desktop in raw
// encoding (its colours change on each click), listens on 127.0.0.1 only, serves each connection on
// its own thread and logs the key and pointer events it receives.

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class VncServerStandIn
{
	static final int WIDTH = 320;
	static final int HEIGHT = 240;
	static final int[] COLOURS = { 0xff0000, 0x00c000, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff };

	static String password;
	static int mode;
	// advanced by each click: moves every area to the next colour
	static volatile int shift = 0;

	DataInputStream input;
	OutputStream output;
	Cipher outCipher;

	// the client's pixel format (true colour)
	int bitsPerPixel = 32;
	boolean bigEndian = false;
	int redMax = 255, greenMax = 255, blueMax = 255;
	int redShift = 16, greenShift = 8, blueShift = 0;

	// an incremental update request waits for a change
	boolean pending = false;
	boolean changed = false;
	int lastMask = 0;

	public static void main(String[] args) throws Exception
	{
		if (args.length != 3 || args[1].length() == 0 || !args[2].matches("[012]"))
		{
			System.err.println("usage: java stubs/VncServerStandIn.java PORT PASSWORD MODE  (MODE 0 plain, 1 MSRC4Plugin, 2 ARC4Plugin)");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		password = args[1];
		mode = Integer.parseInt(args[2]);
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		log("listening on 127.0.0.1:" + port + " mode " + mode);
		while (true)
		{
			// each connection on its own thread: a client that stops talking holds up no other
			Socket socket = server.accept();
			new Thread(() -> session(socket)).start();
		}
	}

	static void session(Socket socket)
	{
		try (socket)
		{
			log("connection from " + socket.getRemoteSocketAddress());
			new VncServerStandIn().serve(socket);
			log("closed");
		} catch (EOFException | SocketException e)
		{
			log("closed");
		} catch (Exception e)
		{
			log("closed: " + e);
		}
	}

	static void log(String line)
	{
		System.out.println(line);
	}

	void serve(Socket socket) throws Exception
	{
		socket.setTcpNoDelay(true);
		InputStream in = socket.getInputStream();
		output = socket.getOutputStream();
		if (mode != 0)
		{
			// the whole connection, one RC4 stream each way, both keyed alike
			byte[] key = password.getBytes();
			if (mode == 1)
				key = MessageDigest.getInstance("MD5").digest(key);
			in = new Rc4Input(in, rc4(key));
			outCipher = rc4(key);
		}
		input = new DataInputStream(in);

		send("RFB 003.003\n".getBytes());
		byte[] version = new byte[12];
		input.readFully(version);
		log("client version " + new String(version).trim());

		byte[] challenge = new byte[16];
		new SecureRandom().nextBytes(challenge);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(buf);
		m.writeInt(2); // security type: VNC authentication
		m.write(challenge);
		send(buf.toByteArray());
		byte[] response = new byte[16];
		input.readFully(response);
		buf.reset();
		if (!Arrays.equals(response, desEncrypt(challenge)))
		{
			m.writeInt(1);
			send(buf.toByteArray());
			log("authentication failed");
			return;
		}
		m.writeInt(0);
		send(buf.toByteArray());
		log("authentication ok");

		input.readUnsignedByte(); // ClientInit: shared flag
		buf.reset();
		m.writeShort(WIDTH);
		m.writeShort(HEIGHT);
		m.write(new byte[] { 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
		byte[] name = "Stand-in desktop".getBytes();
		m.writeInt(name.length);
		m.write(name);
		send(buf.toByteArray());

		while (true)
		{
			if (mode != 0)
				input.readUnsignedByte(); // plug-in framing byte
			int type = input.readUnsignedByte();
			switch (type)
			{
			case 0: // SetPixelFormat
				input.readFully(new byte[3]);
				bitsPerPixel = input.readUnsignedByte();
				input.readUnsignedByte(); // depth
				bigEndian = input.readUnsignedByte() != 0;
				// The true-colour flag is read and dropped, so a client asking for a colour-map
				// format still gets true-colour pixels here, unlike RFB, where such a client gets
				// colour-map indices.
				input.readUnsignedByte(); // true colour
				redMax = input.readUnsignedShort();
				greenMax = input.readUnsignedShort();
				blueMax = input.readUnsignedShort();
				redShift = input.readUnsignedByte();
				greenShift = input.readUnsignedByte();
				blueShift = input.readUnsignedByte();
				input.readFully(new byte[3]);
				log("pixel format bpp=" + bitsPerPixel + " bigendian=" + bigEndian + " max=" + redMax + "," + greenMax + "," + blueMax
						+ " shift=" + redShift + "," + greenShift + "," + blueShift);
				break;
			case 2: // SetEncodings: only raw is sent, which every client takes
				input.readUnsignedByte();
				input.readFully(new byte[4 * input.readUnsignedShort()]);
				break;
			case 3: // FramebufferUpdateRequest
				boolean incremental = input.readUnsignedByte() != 0;
				int x = input.readUnsignedShort();
				int y = input.readUnsignedShort();
				int w = input.readUnsignedShort();
				int h = input.readUnsignedShort();
				if (!incremental)
					sendUpdate(x, y, w, h);
				else if (changed)
					sendUpdate(0, 0, WIDTH, HEIGHT);
				else
					pending = true;
				break;
			case 4: // KeyEvent
				boolean down = input.readUnsignedByte() != 0;
				input.readUnsignedShort();
				int key = input.readInt();
				log("key " + (down ? "down" : "up") + " keysym=0x" + Integer.toHexString(key));
				break;
			case 5: // PointerEvent
				int mask = input.readUnsignedByte();
				int px = input.readUnsignedShort();
				int py = input.readUnsignedShort();
				log("pointer x=" + px + " y=" + py + " mask=" + mask);
				if (lastMask == 0 && mask != 0)
				{
					shift++;
					changed = true;
					if (pending)
						sendUpdate(0, 0, WIDTH, HEIGHT);
				}
				lastMask = mask;
				break;
			case 6: // ClientCutText
				input.readFully(new byte[3]);
				input.readFully(new byte[input.readInt()]);
				break;
			default:
				throw new IOException("unknown message type " + type);
			}
		}
	}

	// One raw rectangle (the requested area within the desktop), or none when that area is empty.
	void sendUpdate(int x, int y, int w, int h) throws IOException
	{
		w = Math.max(0, Math.min(x + w, WIDTH) - x);
		h = Math.max(0, Math.min(y + h, HEIGHT) - y);
		int bytesPerPixel = bitsPerPixel / 8;
		boolean empty = w == 0 || h == 0;
		ByteArrayOutputStream buf = new ByteArrayOutputStream(16 + w * h * bytesPerPixel);
		DataOutputStream m = new DataOutputStream(buf);
		if (mode != 0)
			m.writeByte(0); // plug-in framing byte
		m.writeByte(0); // FramebufferUpdate
		m.writeByte(0);
		m.writeShort(empty ? 0 : 1);
		if (!empty)
		{
			m.writeShort(x);
			m.writeShort(y);
			m.writeShort(w);
			m.writeShort(h);
			m.writeInt(0); // raw
			byte[] pixels = new byte[w * h * bytesPerPixel];
			int pos = 0;
			for (int row = y; row < y + h; row++)
				for (int col = x; col < x + w; col++)
				{
					int p = pixel(colourAt(col, row));
					for (int i = 0; i < bytesPerPixel; i++)
						pixels[pos + i] = (byte) (p >> (8 * (bigEndian ? bytesPerPixel - 1 - i : i)));
					pos += bytesPerPixel;
				}
			m.write(pixels);
		}
		send(buf.toByteArray());
		if (x == 0 && y == 0 && w == WIDTH && h == HEIGHT)
		{
			changed = false;
			pending = false;
		}
	}

	// Four quarters and a centre box.
	static int colourAt(int x, int y)
	{
		int area;
		if (x >= WIDTH / 3 && x < 2 * WIDTH / 3 && y >= HEIGHT / 3 && y < 2 * HEIGHT / 3)
			area = 4;
		else
			area = (x < WIDTH / 2 ? 0 : 1) + (y < HEIGHT / 2 ? 0 : 2);
		return COLOURS[(area + shift) % COLOURS.length];
	}

	int pixel(int rgb)
	{
		return ((rgb >> 16 & 255) * redMax / 255) << redShift
				| ((rgb >> 8 & 255) * greenMax / 255) << greenShift
				| ((rgb & 255) * blueMax / 255) << blueShift;
	}

	void send(byte[] data) throws IOException
	{
		if (outCipher != null)
			data = outCipher.update(data);
		output.write(data);
		output.flush();
	}

	// VNC authentication: DES of the challenge, keyed with the first 8 password bytes, each bit-reversed.
	static byte[] desEncrypt(byte[] challenge) throws Exception
	{
		byte[] pw = password.getBytes();
		byte[] key = new byte[8];
		for (int i = 0; i < 8 && i < pw.length; i++)
			key[i] = (byte) (Integer.reverse(pw[i] & 0xff) >>> 24);
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		return des.doFinal(challenge);
	}

	static Cipher rc4(byte[] key) throws Exception
	{
		// the JDK takes 5 to 128 key bytes; a short key repeated gives the same RC4 key schedule
		byte[] k = new byte[key.length * ((4 + key.length) / key.length)];
		for (int i = 0; i < k.length; i++)
			k[i] = key[i % key.length];
		Cipher cipher = Cipher.getInstance("ARCFOUR");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "ARCFOUR"));
		return cipher;
	}

	static class Rc4Input extends FilterInputStream
	{
		Cipher cipher;

		Rc4Input(InputStream in, Cipher cipher)
		{
			super(in);
			this.cipher = cipher;
		}

		public int read() throws IOException
		{
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			int n = in.read(b, off, len);
			if (n > 0)
				System.arraycopy(cipher.update(b, off, n), 0, b, off, n);
			return n;
		}
	}
}
