/**
 * Thrown when a cipher key is missing or empty, and when hex text cannot be decoded.
 */
public class CipherException extends Exception
{

	/**
	 * cause becomes the message, such as the odd hex length.
	 */
	public CipherException(String cause)
	{
		super(cause);
	}
}
