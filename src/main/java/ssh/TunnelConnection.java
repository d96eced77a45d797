package ssh;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.StringItem;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * A connection to the VNC server forwarded by an SSH gateway: an SSH session over
 * the open gateway connection, password authentication, then a direct-tcpip channel.
 */
public class TunnelConnection
{
	public InputStream input;

	public OutputStream output;

	public TunnelHelper session;

	private Session ssh;

	private ChannelDirectTCPIP channel;

	public String open(String user, String password, String vncHostPort, StreamConnection toGateway, StringItem status)
	{
		try
		{
			show(status, "SSH2: connecting...");
			session = new TunnelHelper(toGateway);
			// the gateway connection is already open: the host name only labels its key
			ssh = new JSch().getSession(user, "gateway", 22);
			ssh.setProxy(session);
			ssh.setPassword(password.getBytes("UTF-8"));
			ssh.setConfig("PreferredAuthentications", "password");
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
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}

	public void close()
	{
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
