package ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.StringItem;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

/**
 * A connection to the VNC server forwarded by an SSH gateway: an SSH session over
 * the open gateway connection, password authentication, then a direct-tcpip channel.
 */
public class TunnelConnection
{
	public InputStream input;

	public OutputStream output;

	public Link session;

	private Session ssh;

	private ChannelDirectTCPIP channel;

	/**
	 * The SSH session's transport: the streams of the gateway connection the client
	 * has already opened, in place of a socket of JSch's own.
	 */
	public static class Link implements Proxy
	{
		public boolean closed = false;

		private StreamConnection connection;

		private InputStream in;

		private OutputStream out;

		/**
		 * Both streams are opened here, so an IOException surfaces in open's catch block.
		 */
		Link(StreamConnection connection) throws IOException
		{
			this.connection = connection;
			in = connection.openInputStream();
			out = connection.openOutputStream();
		}

		public void connect(SocketFactory factory, String host, int port, int timeout)
		{
			// already connected
		}

		public InputStream getInputStream()
		{
			return in;
		}

		public OutputStream getOutputStream()
		{
			return out;
		}

		public Socket getSocket()
		{
			// There is no socket of its own to return; all traffic goes through the two streams.
			return null;
		}

		public void close()
		{
			// closed is set before the streams close, and each close runs even if an earlier one
			// throws.
			closed = true;
			try
			{
				in.close();
			} catch (IOException e) {}
			try
			{
				out.close();
			} catch (IOException e) {}
			try
			{
				connection.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Returns null on success or the error text on failure. On failure, whatever was opened is
	 * closed.
	 */
	public String open(String user, String password, String vncHostPort, StreamConnection toGateway, StringItem status)
	{
		try
		{
			show(status, "SSH2: connecting...");
			session = new Link(toGateway);
			// the gateway connection is already open: the host name only labels its key
			ssh = new JSch().getSession(user, "gateway", 22);
			ssh.setProxy(session);
			// a phone keeps no known hosts: take the gateway's host key as it comes
			ssh.setConfig("StrictHostKeyChecking", "no");
			ssh.setConfig("PreferredAuthentications", "password");
			ssh.setPassword(password.getBytes("UTF-8"));
			show(status, "SSH2: authenticating...");
			ssh.connect();

			show(status, "SSH2: opening tunnel...");
			int colon = vncHostPort.lastIndexOf(':');
			channel = (ChannelDirectTCPIP) ssh.openChannel("direct-tcpip");
			channel.setHost(vncHostPort.substring(0, colon));
			channel.setPort(Integer.parseInt(vncHostPort.substring(colon + 1)));
			input = channel.getInputStream();
			output = channel.getOutputStream();
			channel.connect();
			return null;
		} catch (Exception e)
		{
			close();
			// Some exceptions carry no message; their toString still names the class.
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}

	public void close()
	{
		// Fields left null by an early failure in open are skipped.
		if (session != null)
			session.closed = true;
		if (channel != null)
			channel.disconnect();
		if (ssh != null)
			ssh.disconnect();
	}

	private static void show(StringItem status, String text)
	{
		if (status != null)
			status.setText(text);
	}
}
