import java.util.Vector;

/**
 * What identifies this phone and installation to the registration server, the licence code's
 * check digit rule, and reading the server's reply.
 */
public class DeviceIdentity
{
	private static final String[]	IMEI_PROPERTIES	= { "com.nokia.IMEI", "com.sonyericsson.imei", "com.siemens.IMEI",
			"com.motorola.IMEI", "com.samsung.imei", "phone.imei", "IMEI" };

	private static final String		ALPHABET		= "0123456789abcdefghijklmnopqrstuvwxyz";

	public static String getImei()
	{
		// The first non-empty property in list order wins.
		for (int i = 0; i < IMEI_PROPERTIES.length; i++)
		{
			String value = MainMenuController.getSystemProperty(IMEI_PROPERTIES[i]);
			if (value != null && value.length() > 0)
			{
				return value;
			}
		}
		return "";
	}

	public static String getPlatform()
	{
		String platform = MainMenuController.getSystemProperty(MainMenuController.PLATFORM_PROP);
		return platform == null ? "" : platform;
	}

	/**
	 * The installation code: a short hash of the phone's identity and the install stamp.
	 */
	public static String getDeviceHash()
	{
		// A change in any of the three parts gives a different code.
		return shortHash(getImei() + getPlatform() + Main.app.settingsStore.getString(MainMenuController.EMPTY_TEXT_B));
	}

	public static String shortHash(String text)
	{
		try
		{
			byte[] bytes = Utils.stringToBytes(text);
			// 10 hex digits, the first 5 bytes of the MD5; any exception gives "" instead.
			return HexCodec.encode(new HashDigest().digest(bytes, bytes.length)).substring(0, 10);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public static String computeChecksum(String text)
	{
		// getBytes uses the platform's default encoding, unlike shortHash.
		return Utils.intToString(Utils.checksum(text.getBytes()));
	}

	public static String toAlphanumericLower(String text)
	{
		StringBuffer sb = new StringBuffer();
		// Keeps only 0-9 and a-z after lower-casing, e.g. "AB-12 c" gives "ab12c".
		String lower = text.toLowerCase();
		for (int i = 0; i < lower.length(); i++)
		{
			if (ALPHABET.indexOf(lower.charAt(i)) != -1)
			{
				sb.append(lower.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * The licence code's last character is its check digit (Luhn mod 36 over the 15 characters).
	 */
	public static boolean validateChecksum(String code)
	{
		if (code.length() != 15)
		{
			return false;
		}

		int sum = 0;
		for (int i = 0; i < code.length(); i++)
		{
			// Counted from the last character, so the check digit is position 0 and is never
			// doubled.
			int value = ALPHABET.indexOf(code.charAt(code.length() - 1 - i));
			// Any character outside 0-9 and a-z, upper case included, fails the check.
			if (value == -1)
			{
				return false;
			}
			if (i % 2 == 1)
			{
				value *= 2;
				// Adds the base-36 digits of the doubled value: the largest, 35 * 2 = 70, gives 1
				// + 34 = 35.
				value = value / 36 + value % 36;
			}
			sum += value;
		}
		return sum % 36 == 0;
	}

	/**
	 * A field of the reply is written "name=value;".
	 */
	public static String getFieldValue(String payload, String name)
	{
		int start = payload.indexOf(name + "=");
		if (start == -1)
		{
			return "";
		}
		start += name.length() + 1;
		// With no ';' after it, the value runs to the end of the payload.
		int end = payload.indexOf(';', start);
		return payload.substring(start, end == -1 ? payload.length() : end);
	}

	/**
	 * A list field is written "name=[first][second];".
	 */
	public static Vector parseBracketList(String payload, String name)
	{
		Vector items = new Vector();
		String value = getFieldValue(payload, name);
		int open;
		int close = -1;
		// Text between the brackets is skipped; a '[' with no ']' after it ends the list.
		while ((open = value.indexOf('[', close + 1)) != -1 && (close = value.indexOf(']', open)) != -1)
		{
			items.addElement(value.substring(open + 1, close));
		}
		return items;
	}

	/**
	 * The reply's own encoding: each character is xor-ed with the bundled key, which runs round.
	 */
	public static String xorWithKey(String text)
	{
		byte[] key = StreamCipher.key;
		if (key == null || key.length == 0)
		{
			return text;
		}

		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			// Xor undoes itself, so the same call encodes and decodes; a character above 255 keeps
			// its high byte.
			sb.append((char) (text.charAt(i) ^ (key[i % key.length] & 0xFF)));
		}
		return sb.toString();
	}

	/**
	 * Opens a page of the vendor's server with this installation's code.
	 */
	public static void openUrl(String url)
	{
		openPlatformUrl(url + "?instCode=" + getDeviceHash());
	}

	public static void openPlatformUrl(String url)
	{
		try
		{
			// Any failure of platformRequest is only logged; the caller is not told.
			Main.midlet.platformRequest(url);
		}
		catch (Exception e)
		{
			Utils.logException("pu", e);
		}
	}
}
