import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The registration fetch over the phone's HTTP connection (port 80); like editedPassword it runs
 * on its own thread and reports once through the listener's handleReply.
 */
public class HttpConnectTask implements Runnable, retryAllowed
{
	private HttpConnection		connection	= null;

	private InputStream			input		= null;

	private String				url;

	private MainMenuController	listener;

	private boolean				closeMode;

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
		new Thread(this).start();

		if (!closeMode)
			new PLATFORM_PROP(this);
	}

	public void run()
	{
		if (closeMode)
		{
			closeStreams();
			return;
		}

		StringBuffer resultData = new StringBuffer();
		String errText = "";

		try
		{
			if (!url.startsWith("http://"))
				url = "http://" + url;

			connection = (HttpConnection) Connector.open(url);
			int statusCode = connection.getResponseCode();

			// the status is kept before the body is read, as a phone may refuse the body of an error
			if (statusCode != HttpConnection.HTTP_OK)
				errText += listener.strings.get("E3") + ": " + statusCode + "\n";

			input = connection.openInputStream();

			int ch;
			while (!closeMode && (ch = input.read()) != -1)
			{
				resultData.append((char) ch);
			}

			if (errText.length() > 0 && resultData.length() > 0)
				errText += listener.strings.get("E4") + ": " + resultData + "\n";
		}
		catch (Exception e)
		{
			errText += listener.strings.get(MainMenuController.EXCEPTION_KEY) + ": " + e.toString() + "\n";
		}

		closeStreams();

		// a fetch stopped by a close reports nothing; 100 is an error or an empty body
		if (!closeMode)
		{
			if (errText.length() > 0 || resultData.length() == 0)
				finish(100, errText);
			else
				finish(101, resultData.toString());
		}
		closeMode = true;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public synchronized void finish(int result, String resultData)
	{
		if (finished)
			return;

		finished = true;
		listener.handleReply(result, resultData);
	}

	private void closeStreams()
	{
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
			if (connection != null)
				connection.close();
		}
		catch (Exception e)
		{
		}

		input = null;
		connection = null;
	}
}
