/**
 * Lower-case hex text, two digits per byte.
 */
public class HexCodec
{

	private static final String DIGITS = "0123456789abcdef";

	public static String encode(byte[] data)
	{
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++)
		{
			// The mask drops the sign bits that the shift copies down, so the byte -1 becomes
			// "ff".
			sb.append(DIGITS.charAt((data[i] >> 4) & 0x0f));
			sb.append(DIGITS.charAt(data[i] & 0x0f));
		}
		return sb.toString();
	}

	public static byte[] decode(String text) throws CipherException
	{
		// Rejected before any byte is decoded, since each byte needs two digits.
		if ((text.length() & 1) != 0)
		{
			throw new CipherException("odd hex length");
		}
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) ((digit(text.charAt(2 * i)) << 4) | digit(text.charAt(2 * i + 1)));
		}
		return data;
	}

	/**
	 * Accepts either case, so decode reads upper-case hex although encode writes only lower case.
	 */
	private static int digit(char c) throws CipherException
	{
		if (c >= '0' && c <= '9')
		{
			return c - '0';
		}
		if (c >= 'a' && c <= 'f')
		{
			return c - 'a' + 10;
		}
		if (c >= 'A' && c <= 'F')
		{
			return c - 'A' + 10;
		}
		throw new CipherException("bad hex digit");
	}
}
