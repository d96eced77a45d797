/**
 * Maps the device locale, or a numeric id, to a supported language code through two parallel
 * arrays, where localeIds[i] goes with localeCodes[i]. Either method returns an empty string when
 * nothing matches or an exception occurs.
 */
class LocaleCodes
{

	private static final String[]	localeCodes	= { "de" };

	private static final int[]		localeIds	= { 2 };

	public static String getLocale()
	{
		String result = "";
		try
		{
			String locale = System.getProperty("microedition.locale");
			if (locale != null)
			{
				locale = locale.toLowerCase();
				int i = 0;
				for (; i < localeCodes.length; ++i)
				{
					// The match is by substring, so "de-at" yields "de".
					if (locale.indexOf(localeCodes[i]) != -1)
						break;
				}
				if (i < localeCodes.length)
				{
					result = localeCodes[i];
				}
			}
		}
		catch (Exception e)
		{
		}

		return result;
	}

	public static String localeForId(int locale)
	{
		String result = "";
		try
		{
			int i = 0;
			for (; i < localeCodes.length; ++i)
			{
				if (localeIds[i] == locale)
					break;
			}
			if (i < localeCodes.length)
			{
				result = localeCodes[i];
			}
		}
		catch (Exception e)
		{
		}

		return result;
	}

}
