import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a connection through RC4. Type 1 keys it with the MD5 of the password, type 2 with the
 * password bytes; the keystream runs on across the whole connection.
 */
public class DecryptingInputStream extends InputStream
{

	private InputStream		in;

	private StreamCipher	cipher	= new StreamCipher();

	public DecryptingInputStream(InputStream in, String password, int type) throws CipherException, InputTooLongException
	{
		this.in = in;
		cipher.init(EncryptingOutputStream.pluginKey(password, type));
	}

	public int read() throws IOException
	{
		int c = in.read();
		if (c < 0)
		{
			return c;
		}
		// One byte through the cipher advances the keystream by exactly one, keeping both ends in
		// step.
		return cipher.process(new byte[] { (byte) c })[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = in.read(b, off, len);
		// Only the n bytes actually read are deciphered; -1 and 0 pass through without moving the
		// keystream.
		if (n > 0)
		{
			byte[] data = new byte[n];
			System.arraycopy(b, off, data, 0, n);
			System.arraycopy(cipher.process(data), 0, b, off, n);
		}
		return n;
	}

	public int available() throws IOException
	{
		return in.available();
	}

	public void close() throws IOException
	{
		in.close();
	}
}
