/**
 * Names of the registration reply's fields and the strings keys of its messages.
 */
public class RegistrationCodes
{
	// the reply's real field names are not known here, so the names are made from the number
	public static String fieldName(int n)
	{
		return "f" + n;
	}

	/**
	 * For example, code 100 gives the strings key "RR100".
	 */
	public static String message(int code)
	{
		return "RR" + code;
	}
}
