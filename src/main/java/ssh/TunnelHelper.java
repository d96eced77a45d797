package ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.io.StreamConnection;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.SocketFactory;

/**
 * The SSH session's side of the gateway connection: JSch talks through the
 * streams of the connection the client has already opened, not a socket of its own.
 */
public class TunnelHelper implements Proxy
{
	public boolean closed = false;

	private StreamConnection connection;

	private InputStream in;

	private OutputStream out;

	public static void init()
	{
		// a phone keeps no known hosts: take the gateway's host key as it comes
		JSch.setConfig("StrictHostKeyChecking", "no");
	}

	public TunnelHelper(StreamConnection connection) throws IOException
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
		return null;
	}

	public void close()
	{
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
