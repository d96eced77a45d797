/*
 * Fetches a URL with a GET written directly to a socket on a worker thread; the reply code is 101
 * with the body, or 100 with error text. startFetch stores the URL and listener, then starts the
 * thread. startThread(true) instead starts a thread that only closes the streams. fetchHttp checks
 * closeMode before sending and before each byte it reads, so such a close also stops a running
 * fetch, and no reply is given.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Sends a hand-built HTTP/1.1 GET over a socket on a background thread and reports once through
 * listener.handleReply.
 */
public class editedPassword implements Runnable, retryAllowed
{
	protected StreamConnection	connection	= null;

	protected InputStream		input		= null;

	private OutputStream		output		= null;

	protected String			url;

	protected MainMenuController	listener;

	protected boolean			closeMode;

	public boolean				finished	= false;

	public void startFetch(String url, MainMenuController listener)
	{
		this.url = url;
		this.listener = listener;
		startThread(false);
	}

	public void startThread(boolean shutdownMode)
	{
		closeMode = shutdownMode;

		try
		{
			Thread socketThread = new Thread(this);
			socketThread.start();
		}
		catch (Exception e)
		{
		}

		if (!closeMode)
			new PLATFORM_PROP(this);
	}

	public void run()
	{
		if (!closeMode)
		{
			fetchHttp();
		}
		else
		{
			closeStreams();
		}
	}

	// plain HTTP GET over a socket connection
	private void fetchHttp()
	{
		StringBuffer resultData = new StringBuffer();
		String exceptionText = "";
		String errText = "";
		int statusCode = -1;

		try
		{
			url = Utils.replaceAll(url, "http://", "");
			int colonPos = url.indexOf("/");
			String path = url.substring(colonPos);
			url = url.substring(0, colonPos);

			if (url.indexOf(":") == -1)
			{
				url += ":80";
			}

			long contentLength = -1;
			boolean inBody = false;
			long readBytes = 0;

			connection = (StreamConnection) Connector.open("socket://" + url, Connector.READ_WRITE);
			input = connection.openInputStream();
			output = connection.openOutputStream();

			// The port is cut off again so the Host header carries only the name.
			url = url.substring(0, url.indexOf(":"));
			String query = "GET " + path + " HTTP/1.1\r\n" + "Host: " + url + "\r\n\r\n";
			// a fetch closed while it connected sends nothing
			if (!closeMode)
			{
				output.write(query.getBytes());
				output.flush();
			}

			int ch;
			boolean inHeader = true;

			// Reading stops once closeMode is set by a close, after contentLength body bytes, or at
			// end of stream.
			while (!closeMode && (contentLength == -1 | readBytes < contentLength) && (ch = input.read()) != -1)
			{
				resultData.append((char) ch);

				if (inHeader)
				{
					if (ch == '\n')
					{
						// Each header line collects in resultData and is cleared at its '\n', so
						// after the blank line resultData holds only the body.
						String line = Utils.removeChars(resultData.toString(), "\r\n");

						if (line.length() == 0)
						{
							inHeader = false;
						}
						else
						{
							String field = Utils.getWordAt(line, 0).toLowerCase();

							if (field.equals("content-length:"))
								contentLength = Utils.parseIntSafe(Utils.getWordAt(line, 1));

							// The status line "HTTP/1.1 200 OK" gives field "http/1.1" and
							// statusCode 200.
							if (field.length() > 5 && field.substring(0, 5).equals("http/"))
								statusCode = Utils.parseIntSafe(Utils.getWordAt(line, 1));
						}

						resultData = new StringBuffer();
					}
				}
				else
				{
					++readBytes;
				}

			}
		}
		catch (Exception e)
		{
			exceptionText = e.toString();
		}

		try
		{
			// If the connection never opened, connection is still null and only exception text is
			// reported. Otherwise a non-200 reply adds its status and whatever data was read.
			if (statusCode != 200 && connection != null)
			{
				if (statusCode > 0)
					errText += listener.strings.get("E3") + ": " + statusCode + "\n";

				String data = resultData.toString();

				if (data != null && data.length() > 0)
					errText += listener.strings.get("E4") + ": " + data + "\n";

			}
		}
		catch (Exception e)
		{
		}

		if (exceptionText != null && exceptionText.length() > 0)
			errText += listener.strings.get(MainMenuController.EXCEPTION_KEY) + ": " + exceptionText + "\n";

		closeStreams();

		if (!closeMode)
		{
			if (errText.length() > 0)
			{
				finish(100, errText);
			}
			else if (resultData.length() == 0)
			{
				finish(100, errText);
			}
			else
			{
				finish(101, resultData.toString());
			}
		}

		closeMode = true;
	}

	public boolean isFinished()
	{
		return finished;
	}

	/**
	 * Checking finished under the lock lets handleReply run at most once per object, whichever
	 * caller arrives first.
	 */
	public synchronized void finish(int result, String resultData)
	{
		if (finished)
			return;

		finished = true;
		listener.handleReply(result, resultData);
	}

	public void closeStreams()
	{
		// Each close has its own try, so one failure does not skip the rest; the fields are
		// cleared afterwards.
		try
		{
			if (input != null)
				input.close();
		}
		catch (Exception e)
		{
		}

		try
		{
			if (output != null)
				output.close();
		}
		catch (Exception e)
		{
		}

		try
		{
			if (connection != null)
				connection.close();
		}
		catch (Exception e)
		{
		}

		output = null;
		input = null;
		connection = null;
	}
}
