/**
 * Thrown by DigestBase.update when total input exceeds its limit.
 */
public class EMPTY_KEY_C extends Exception
{

	public EMPTY_KEY_C()
	{
		super();
	}

	public EMPTY_KEY_C(String cause)
	{
		super(cause);
	}
}
