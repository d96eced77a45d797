/*
 * Loads a text resource of key=value lines from /r/ into a Hashtable and looks strings up by key.
 * The constructor appends the locale suffix and then calls load. The suffix also makes readLine
 * treat the file as two bytes per character. load reads lines until endOfInput and, in keyed mode,
 * stores entries under numbers instead of raw keys. A failed open or read sets failed, and load
 * returns false from then on.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class LocaleStrings
{
	public static final char SEPARATOR	= '=';

	public int 				loadState	= 0;

	public Hashtable 		strings;

	private StringBuffer	lineBuffer;

	private boolean			endOfInput	= false;

	public boolean			keyed		= false;

	private String 			resourcePath;

	private String 			basePath;

	private String 			extension	= "";

	private String 			baseName;

	public boolean			loaded		= false;

	private boolean			failed		= false;

	private boolean			localized	= false;

	private boolean			skipHeader	= true;

	public LocaleStrings(String resName, boolean useKeys)
	{
		lineBuffer = new StringBuffer();
		resourcePath = null;
		// With a non-empty suffix, a name such as "strings" becomes "strings_de", and the file is
		// read as two bytes per character.
		if (MainMenuController.localeSuffix.length() != 0)
		{
			resName = resName + "_" + MainMenuController.localeSuffix;
			localized = true;
		}
		strings = new Hashtable();
		keyed = useKeys;
		extension = "txt";
		loaded = false;
		baseName = resName;
		basePath = "/r/";
		load();
	}

	public String get(String str)
	{
		String tran = (String) strings.get(str);
		// A missing or empty entry falls back to the key itself, so looking up a non-null key
		// never returns null.
		if (tran == null || tran.length() == 0)
			tran = str;
		return tran;
	}

	public void putString(String key, String value)
	{
		strings.put(key, value);
	}

	public boolean load()
	{
		if (failed)
			return false;

		boolean didLoad = false;
		DataInputStream dis = null;
		try
		{
			InputStream is = openResource();
			if (is == null)
			{
				return false;
			}

			dis = new DataInputStream(is);
			endOfInput = false;
			lineBuffer = new StringBuffer();
			// Starts at -1 so the first ungrouped line gets number 0. Keyed example: "Open=Ouvrir"
			// stores "0"->"Open" and "0p"->"Ouvrir". "#menu=Title" stores "menu"->"Title", and a
			// following "Save=Sauver" stores "menu0"->"Save" and "menu0p"->"Sauver".
			int numEntries = -1;
			String subkey = null;

			String st = readLine(dis);

			while (!endOfInput)
			{
				int index = st.indexOf(SEPARATOR);
				String value = "";
				String key = "";

				if (index != -1)
				{
					value = st.substring(index + 1);
					key = st.substring(0, index);

					value = value.trim();
				}
				else
				{
					// A line without '=' becomes a key with an empty value.
					key = st;
				}

				key = key.trim();

				if (key.length() > 0 && value != null)
				{
					if (keyed)
					{
						// a line starting with '#' opens a group whose entries are numbered from 0
						if (key.charAt(0) != '#')
						{
							if (subkey == null)
							{
								numEntries++;
								String numKey = Utils.intToString(numEntries);
								strings.put(numKey, key);
								key = numKey + 'p';
							}
							else
							{
								strings.put(subkey + numEntries, key);
								key = subkey + numEntries + "p";
								numEntries++;
							}
						}
						else
						{
							numEntries = 0;
							subkey = key.substring(1);
							key = subkey;
						}
					}

					strings.put(key, value.trim());
				}

				st = readLine(dis);
			}

			dis.close();
			didLoad = true;
			loaded = true;

		}
		catch (Exception e)
		{
			// Any exception marks this object as failed, so later load and openResource calls give
			// up at once.
			failed = true;
		}
		finally
		{
			try
			{
				if (dis != null)
				{
					dis.close();
				}
			}
			catch (IOException e)
			{
			}
		}

		return didLoad;
	}

	private InputStream openResource()
	{
		if (failed)
			return null;

		if (resourcePath == null)
		{
			InputStream is = null;
			// The path is built only once, for example "/r/strings_de.txt"; later calls reopen the
			// same resource.
			resourcePath = new StringBuffer().append(basePath).append(baseName).append(".").append(extension)
					.toString();
			is = this.getClass().getResourceAsStream(resourcePath);
			if (is == null)
			{
				failed = true;
				return (null);
			}

			loadState = 1;
			return is;
		}
		return this.getClass().getResourceAsStream(resourcePath);
	}

	private String readLine(DataInputStream dis) throws IOException
	{
		if (endOfInput)
			return null;

		lineBuffer.setLength(0);
		int lastRead = -1;

		if (localized)
		{
			// two bytes per character, low byte first; the very first character of the file is skipped;
			// the line ends at the character '\n' (bytes 0x0A, 0x00), not at a byte 0x0A of another one
			int lowByte = -1;
			int read = -1;
			// A pending low byte and the current byte form one character; the pair 0x0A 0x00 ends
			// the line and is not stored.
			while ((read = dis.read()) != -1 && (lowByte != '\n' || read != 0))
			{
				read = read & 0x00ff;
				if (lowByte == -1)
				{
					lowByte = read;
				}
				else
				{
					if (!skipHeader)
					{
						// Low byte first, so the bytes 0x41 0x00 give 'A'.
						lineBuffer.append((char) (lowByte | (read << 8)));
					}
					skipHeader = false;
					lowByte = -1;
				}
			}
			lastRead = read;
		}
		else
		{
			// Each byte becomes one char, and a zero byte ends the line just as '\n' does. A '\r'
			// before '\n' stays in the line until load trims it.
			while ((lastRead = dis.read()) > 0)
			{
				if (lastRead == '\n')
					break;

				lineBuffer.append((char) lastRead);
			}
		}

		// End of input returns null once a last line without a trailing newline has been returned.
		if (lastRead == -1 && lineBuffer.length() == 0)
		{
			endOfInput = true;
			return null;
		}
		return lineBuffer.toString();
	}
}
