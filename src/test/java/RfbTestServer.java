import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** RFB 3.3 without authentication on 127.0.0.1, each connection on its own thread; records what the clients send. */
public class RfbTestServer
{
	final ServerSocket server;

	final int width, height;

	final String name;

	/** Sent after the ServerInit. */
	volatile byte[] afterInit = {};

	/** "k1 97" (key down, keysym), "p1 400 300" (buttons, x, y; one like the connection's last is left out), "c text". */
	final List<String> events = new ArrayList<String>();

	/** Connections that have ended. */
	volatile int closed;

	RfbTestServer(int width, int height, String name) throws IOException
	{
		this.width = width;
		this.height = height;
		this.name = name;
		// Port 0 picks a free port. The socket is bound to loopback only, with a backlog of 5.
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			try
			{
				// This loop ends when close() makes accept throw.
				while (true)
				{
					Socket s = server.accept();
					// Each connection has its own thread, so a client still connected does not
					// block the next one.
					daemon(() -> serve(s));
				}
			}
			catch (IOException e)
			{
			}
		});
	}

	static void daemon(Runnable r)
	{
		Thread t = new Thread(r);
		// Daemon threads let the JVM exit while they are still blocked on sockets.
		t.setDaemon(true);
		t.start();
	}

	int port()
	{
		return server.getLocalPort();
	}

	void close() throws IOException
	{
		server.close();
	}

	void serve(Socket s)
	{
		try (Socket c = s)
		{
			DataInputStream in = new DataInputStream(c.getInputStream());
			DataOutputStream out = new DataOutputStream(c.getOutputStream());
			out.writeBytes("RFB 003.003\n");
			in.readFully(new byte[12]);
			// In RFB 3.3 the server picks the security type, and 1 means none. The next read is
			// the ClientInit shared flag.
			out.writeInt(1);
			in.readByte();
			// The ServerInit is 2 + 2 + 16 + 4 + name length bytes.
			out.writeShort(width);
			out.writeShort(height);
			// 8-bit true colour, the format the client asks for anyway
			out.write(new byte[] { 8, 8, 0, 1, 0, 7, 0, 7, 0, 3, 0, 3, 6, 0, 0, 0 });
			out.writeInt(name.length());
			out.writeBytes(name);
			out.write(afterInit);
			out.flush();
			String pointer = "";
			while (true)
			{
				int type = in.readUnsignedByte();
				// Bytes left after each type byte: SetPixelFormat 3 + 16, SetEncodings a pad, a
				// count and 4 per encoding, an update request 9, KeyEvent a down flag, 2 pad and a
				// keysym, and ClientCutText 3 pad, a length and the text.
				if (type == 0)
					in.readFully(new byte[19]);
				if (type == 2)
				{
					in.readByte();
					in.readFully(new byte[4 * in.readUnsignedShort()]);
				}
				if (type == 3)
					in.readFully(new byte[9]);
				if (type == 4)
				{
					int down = in.readUnsignedByte();
					in.readShort();
					record("k" + down + " " + in.readInt());
				}
				if (type == 5)
				{
					String p = "p" + in.readUnsignedByte() + " " + in.readUnsignedShort() + " " + in.readUnsignedShort();
					// A pointer event equal to this connection's previous one is not recorded, so
					// repeated moves collapse.
					if (!p.equals(pointer))
						record(p);
					pointer = p;
				}
				if (type == 6)
				{
					in.readFully(new byte[3]);
					byte[] text = new byte[in.readInt()];
					in.readFully(text);
					record("c " + new String(text, "ISO-8859-1"));
				}
			}
		}
		catch (IOException e)
		{
		}
		synchronized (events)
		{
			// A volatile ++ is not atomic, so the count is changed under the events lock.
			closed++;
		}
	}

	void record(String e)
	{
		synchronized (events)
		{
			events.add(e);
			// This wakes take, which waits on the same lock.
			events.notifyAll();
		}
	}

	/** The events since the last call, once count of them came; with count 0, once none came for 400 ms (8 s at most). */
	List<String> take(int count) throws InterruptedException
	{
		synchronized (events)
		{
			long end = System.currentTimeMillis() + 8000;
			// Starting n at -1 makes a count-0 call wait at least one 400 ms round.
			int n = -1;
			// With a positive count, this waits until that many events have arrived. With count 0,
			// it waits until a 400 ms wait ends with no new event. Either way, 8 s is the limit.
			while ((events.size() < count || count == 0 && n != events.size()) && System.currentTimeMillis() < end)
			{
				n = events.size();
				events.wait(400);
			}
			// Events beyond count are returned too. Clearing means the next call sees only later
			// events.
			List<String> got = new ArrayList<String>(events);
			events.clear();
			return got;
		}
	}
}
