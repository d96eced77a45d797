import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The registration fetch over the phone's HTTP connection (port 80); the rest, its thread, its
 * close and its one report through the listener's handleReply, is editedPassword's.
 */
public class HttpConnectTask extends editedPassword
{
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

			HttpConnection http = (HttpConnection) Connector.open(url);
			connection = http;
			int statusCode = http.getResponseCode();

			// the status is kept before the body is read, as a phone may refuse the body of an error
			if (statusCode != HttpConnection.HTTP_OK)
				errText += listener.strings.get("E3") + ": " + statusCode + "\n";

			input = http.openInputStream();

			int ch;
			// closeMode is checked before every byte, so a close stops the read early.
			while (!closeMode && (ch = input.read()) != -1)
			{
				// Each byte becomes one char, so the body is taken as Latin-1 rather than decoded
				// as UTF-8.
				resultData.append((char) ch);
			}

			if (errText.length() > 0 && resultData.length() > 0)
				errText += listener.strings.get("E4") + ": " + resultData + "\n";
		}
		catch (Exception e)
		{
			errText += listener.strings.get(MainMenuController.EXCEPTION_KEY) + ": " + e.toString() + "\n";
		}

		// Closed on every path, before the result is reported.
		closeStreams();

		// a fetch stopped by a close reports nothing; 100 is an error or an empty body
		if (!closeMode)
		{
			if (errText.length() > 0 || resultData.length() == 0)
				finish(100, errText);
			else
				finish(101, resultData.toString());
		}
		// From now on a further run only closes the streams.
		closeMode = true;
	}
}
