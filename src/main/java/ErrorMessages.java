/**
 * The VNC client's error texts by number. Where a reason or number follows, the caller appends it.
 */
public class ErrorMessages
{

	public static String get(int code)
	{
		// Unlisted numbers, such as 1, give "Error " followed by the number.
		switch (code)
		{
			case 0:
				return "Not a VNC server";
			case 2:
				return "Authentication failed";
			case 3:
				return "Security type refused:";
			case 4:
				// Texts ending in a space or colon expect the caller to append the type, encoding
				// or reason.
				return "Unknown message type ";
			case 5:
				return "Unknown encoding ";
			case 6:
				return "Not enough memory for the desktop";
			case 7:
				return "Desktop size unusable";
			case 25:
				return "Digest input too long";
			default:
				return "Error " + code;
		}
	}
}
