/**
 * Checked exception that HashDigest.digest, pluginKey and the RC4 stream constructors declare.
 */
public class InputTooLongException extends Exception
{

	public InputTooLongException()
	{
		super();
	}

	public InputTooLongException(String cause)
	{
		super(cause);
	}
}
